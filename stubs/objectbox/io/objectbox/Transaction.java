// Stand-in for ObjectBox's Transaction (see BoxStoreBuilder): Box serialises its work instead.
package io.objectbox;

public class Transaction {
}
