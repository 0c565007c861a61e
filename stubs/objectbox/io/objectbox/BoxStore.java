// Stand-in for ObjectBox's store (see BoxStoreBuilder): one file per store with every entity's
// records, read when the store opens and written after each change.
package io.objectbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BoxStore {
    /**
     * The stub has no close(), so a directory added here is never removed and a second store on it
     * fails for the rest of the JVM's life, whereas ObjectBox frees the directory on
     * BoxStore.close().
     */
    private static final Set<String> OPEN_DIRECTORIES = new HashSet<>();

    private final File file;
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();
    /** Entity name -> id -> property id -> value. */
    private HashMap<String, TreeMap<Long, HashMap<Integer, Object>>> data = new HashMap<>();

    BoxStore(File directory, List<EntityInfo<?>> entities) {
        synchronized (OPEN_DIRECTORIES) {
            // ObjectBox refuses a second open store on one directory; so does the stand-in.
            if (!OPEN_DIRECTORIES.add(directory.getAbsolutePath())) {
                throw new IllegalStateException("Another BoxStore is still open for this directory: " + directory);
            }
        }
        directory.mkdirs();
        file = new File(directory, "data.ser");
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                @SuppressWarnings("unchecked")
                HashMap<String, TreeMap<Long, HashMap<Integer, Object>>> stored =
                        (HashMap<String, TreeMap<Long, HashMap<Integer, Object>>>) in.readObject();
                data = stored;
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Could not read " + file, e);
            }
        }
        for (EntityInfo<?> info : entities) {
            boxes.put(info.getEntityClass(), new Box<>(this, info));
            data.putIfAbsent(info.getDbName(), new TreeMap<>());
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) {
            throw new IllegalArgumentException(entityClass + " is not a known entity");
        }
        return box;
    }

    TreeMap<Long, HashMap<Integer, Object>> records(EntityInfo<?> info) {
        return data.get(info.getDbName());
    }

    void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(data);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }
}
