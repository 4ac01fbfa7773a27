// Tax base module stand-in: edit locks on a record (bdtaxr_mutex rows: objectid, operationkey,
// user). A lock is refused while another user holds one on the record.
package kd.taxc.bdtaxr.business.serviceImpl.mutex;

import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import host.Store;

public class MutexServiceImpl {
    private Map<String, String> info;

    public void setMutexLockInfo(Map<String, String> info) {
        this.info = info;
    }

    public boolean setMutexLock() {
        String objectId = info.get("dataObjId");
        for (DynamicObject lock : QueryServiceHelper.query("bdtaxr_mutex", "user",
            new QFilter[] {new QFilter("objectid", "=", objectId)})) {
            if (lock.getLong("user") != Host.userId()) {
                Host.emit("lock", objectId, "taken", false);
                return false;
            }
            return true;
        }
        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject("bdtaxr_mutex");
        lock.set("objectid", objectId);
        lock.set("operationkey", info.get("operationKey"));
        lock.set("user", Host.userId());
        SaveServiceHelper.save(new DynamicObject[] {lock});
        Host.emit("lock", objectId, "taken", true, "operation", info.get("operationKey"));
        return true;
    }

    public static void releaseMutexLock(String objectId, String operationKey, Long userId) {
        int n = Store.get().delete("bdtaxr_mutex", new QFilter[] {new QFilter("objectid", "=", objectId),
            new QFilter("operationkey", "=", operationKey), new QFilter("user", "=", userId)});
        Host.emit("unlock", objectId, "released", n > 0);
    }

    public static DynamicObject getMutexData(QFilter filter) {
        return QueryServiceHelper.queryOne("bdtaxr_mutex", "objectid,operationkey,user.name", new QFilter[] {filter});
    }
}
