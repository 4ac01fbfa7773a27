// Host stand-in: saves rows into the in-memory store and tells the host what was saved.
package kd.bos.servicehelper.operation;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            Store.get().save(dataEntities[i]);
            ids[i] = dataEntities[i].getPkValue();
            Host.saved(dataEntities[i]);
        }
        return ids;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
