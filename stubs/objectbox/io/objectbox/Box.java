// Stand-in for ObjectBox's Box (see BoxStoreBuilder): put goes through the entity's generated
// cursor; reading builds entities with their all-properties constructor, as ObjectBox does.
package io.objectbox;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This stub offers only put, remove and getAll, while ObjectBox's Box also has get, count, query
 * and more.
 */
public class Box<T> {
    private final BoxStore store;
    private final EntityInfo<T> info;

    Box(BoxStore store, EntityInfo<T> info) {
        this.store = store;
        this.info = info;
    }

    public long put(T entity) {
        synchronized (store) {
            Cursor<T> cursor = info.getCursorFactory().createCursor(new Transaction(), Cursor.open(store.records(info)), store);
            try {
                return cursor.put(entity);
            } finally {
                Cursor.close(cursor.cursor);
                store.save();
            }
        }
    }

    public boolean remove(T entity) {
        synchronized (store) {
            boolean removed = store.records(info).remove(info.getIdGetter().getId(entity)) != null;
            store.save();
            return removed;
        }
    }

    public List<T> getAll() {
        synchronized (store) {
            List<T> all = new ArrayList<>();
            for (Map.Entry<Long, HashMap<Integer, Object>> record : store.records(info).entrySet()) {
                all.add(create(record.getKey(), record.getValue()));
            }
            return all;
        }
    }

    private T create(long id, Map<Integer, Object> values) {
        Property<T>[] properties = info.getAllProperties();
        Class<?>[] types = new Class<?>[properties.length];
        Object[] arguments = new Object[properties.length];
        for (int i = 0; i < properties.length; i++) {
            Property<T> property = properties[i];
            types[i] = property.type;
            Object value = property.isId ? (Object) id : values.get(property.id);
            if (property.type == boolean.class) {
                value = value != null && ((Number) value).longValue() != 0;
            } else if (property.type == int.class) {
                value = value == null ? 0 : ((Number) value).intValue();
            } else if (property.type == long.class) {
                value = value == null ? 0L : ((Number) value).longValue();
            }
            arguments[i] = value;
        }
        try {
            // Only a constructor that takes every property, in getAllProperties order, is tried,
            // so an entity with just a no-argument constructor fails here, though ObjectBox can
            // fill such an entity field by field.
            Constructor<T> constructor = info.getEntityClass().getDeclaredConstructor(types);
            constructor.setAccessible(true);
            return constructor.newInstance(arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No all-properties constructor in " + info.getEntityClass(), e);
        }
    }
}
