// Host stand-in: new ids from the store's id sequence.
package kd.bos.servicehelper;

import host.Store;

public class DBServiceHelper {
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Store.get().newId();
    }
}
