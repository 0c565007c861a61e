// Stand-in for ObjectBox on machines whose JVM it has no native library for (Linux on Arm): the
// part of io.objectbox the app calls, keeping the objects in a file in the store's directory.
package io.objectbox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BoxStoreBuilder {
    final List<EntityInfo<?>> entityInfoList = new ArrayList<>();
    private File directory;

    /** The model bytes describe the entities; the stand-in reads them from the EntityInfo instead. */
    public BoxStoreBuilder(byte[] model) {
    }

    /** Like ObjectBox: the store lives in objectbox/objectbox under the app's files directory. */
    public BoxStoreBuilder androidContext(Object context) {
        try {
            File filesDir = (File) context.getClass().getMethod("getFilesDir").invoke(context);
            directory = new File(new File(filesDir, "objectbox"), "objectbox");
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not an Android context: " + context, e);
        }
        return this;
    }

    public void entity(EntityInfo<?> entityInfo) {
        entityInfoList.add(entityInfo);
    }

    public BoxStore build() {
        if (directory == null) {
            directory = new File("objectbox");
        }
        return new BoxStore(directory, entityInfoList);
    }
}
