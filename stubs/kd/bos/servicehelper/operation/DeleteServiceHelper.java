// Host stand-in: deletes rows from the in-memory store and tells the host what was deleted.
package kd.bos.servicehelper.operation;

import host.Host;
import host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int count = Store.get().delete(entityName, filters);
        if (count > 0) {
            Host.emit("deleted", entityName, "count", count);
        }
        return count;
    }
}
