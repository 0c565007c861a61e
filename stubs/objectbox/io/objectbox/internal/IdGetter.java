// Stand-in for ObjectBox's IdGetter (see io.objectbox.BoxStoreBuilder).
package io.objectbox.internal;

import java.io.Serializable;

public interface IdGetter<T> extends Serializable {
    long getId(T entity);
}
