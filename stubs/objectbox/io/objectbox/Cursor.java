// Stand-in for ObjectBox's Cursor (see BoxStoreBuilder): the collect calls of a generated cursor
// gather one object's property values, and the call with PUT_FLAG_COMPLETE stores them.
package io.objectbox;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class Cursor<T> {
    protected static final int PUT_FLAG_FIRST = 1;
    protected static final int PUT_FLAG_COMPLETE = 2;

    private static final Map<Long, Put> PUTS = new HashMap<>();
    private static long nextHandle = 1;

    protected final Transaction tx;
    protected final long cursor;
    protected final EntityInfo<T> entityInfo;
    protected final BoxStore boxStoreForEntities;

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.tx = tx;
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStoreForEntities = boxStore;
    }

    public abstract long getId(T entity);

    public abstract long put(T entity);

    private static final class Put {
        final TreeMap<Long, HashMap<Integer, Object>> records;
        HashMap<Integer, Object> values = new HashMap<>();

        Put(TreeMap<Long, HashMap<Integer, Object>> records) {
            this.records = records;
        }
    }

    static synchronized long open(TreeMap<Long, HashMap<Integer, Object>> records) {
        long handle = nextHandle++;
        PUTS.put(handle, new Put(records));
        return handle;
    }

    static synchronized void close(long handle) {
        PUTS.remove(handle);
    }

    /** Property id 0 marks an unused slot. Returns the object's id once the put is complete. */
    private static synchronized long collect(long handle, long key, int flags, Object... idValuePairs) {
        Put put = PUTS.get(handle);
        if ((flags & PUT_FLAG_FIRST) != 0) {
            put.values = new HashMap<>();
        }
        for (int i = 0; i < idValuePairs.length; i += 2) {
            int propertyId = (Integer) idValuePairs[i];
            if (propertyId != 0) {
                put.values.put(propertyId, idValuePairs[i + 1]);
            }
        }
        if ((flags & PUT_FLAG_COMPLETE) == 0) {
            return 0;
        }
        // A nonzero key is stored as given, even one the store never assigned, whereas ObjectBox
        // rejects such a key unless the id is marked assignable.
        long id = key != 0 ? key : (put.records.isEmpty() ? 1 : put.records.lastKey() + 1);
        put.records.put(id, put.values);
        return id;
    }

    protected static long collect400000(long cursor, long keyIfComplete, int flags,
                                         int idStr1, String valueStr1, int idStr2, String valueStr2,
                                         int idStr3, String valueStr3, int idStr4, String valueStr4) {
        return collect(cursor, keyIfComplete, flags,
                idStr1, valueStr1, idStr2, valueStr2, idStr3, valueStr3, idStr4, valueStr4);
    }

    protected static long collect313311(long cursor, long keyIfComplete, int flags,
                                        int idStr1, String valueStr1, int idStr2, String valueStr2,
                                        int idStr3, String valueStr3, int idBA1, byte[] valueBA1,
                                        int idLong1, long valueLong1, int idLong2, long valueLong2,
                                        int idLong3, long valueLong3, int idInt1, int valueInt1,
                                        int idInt2, int valueInt2, int idInt3, int valueInt3,
                                        int idFloat1, float valueFloat1, int idDouble1, double valueDouble1) {
        return collect(cursor, keyIfComplete, flags,
                idStr1, valueStr1, idStr2, valueStr2, idStr3, valueStr3, idBA1, valueBA1,
                idLong1, valueLong1, idLong2, valueLong2, idLong3, valueLong3,
                idInt1, valueInt1, idInt2, valueInt2, idInt3, valueInt3,
                idFloat1, valueFloat1, idDouble1, valueDouble1);
    }
}
