// Host stand-in: deletes the rows of an entity that meet the filters.
package kd.bos.servicehelper.operation;

import host.Host;
import host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = Store.get().delete(entity, filters);
        Host.emit("deleted", entity, "count", count);
        return count;
    }
}
