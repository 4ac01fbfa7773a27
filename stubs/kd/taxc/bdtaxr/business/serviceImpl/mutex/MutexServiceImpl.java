// Tax base module stand-in: edit locks, kept as rows of bdtaxr_mutex (objectid, entitykey,
// operationkey, groupid, user). A lock is got when no other user holds one on the same object and
// operation; the holder may take it again.
package kd.taxc.bdtaxr.business.serviceImpl.mutex;

import java.util.HashMap;
import java.util.Map;

import host.Host;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MutexServiceImpl {
    private Map<String, String> info = new HashMap<>();

    public void setMutexLockInfo(Map<String, String> info) {
        this.info = info;
    }

    public boolean setMutexLock() {
        long user = RequestContext.get().getCurrUserId();
        DynamicObject held = getMutexData(new QFilter("objectid", "=", info.get("dataObjId"))
            .and(new QFilter("operationkey", "=", info.get("operationKey"))));
        if (held != null) {
            return held.getLong("user.id") == user;
        }
        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject("bdtaxr_mutex");
        lock.set("objectid", info.get("dataObjId"));
        lock.set("entitykey", info.get("entityKey"));
        lock.set("operationkey", info.get("operationKey"));
        lock.set("groupid", info.get("groupId"));
        lock.set("user", user);
        SaveServiceHelper.save(new DynamicObject[] {lock});
        return true;
    }

    public static void releaseMutexLock(String objectId, String operationKey, long userId) {
        int n = Store.get().delete("bdtaxr_mutex", new QFilter[] {new QFilter("objectid", "=", objectId),
            new QFilter("operationkey", "=", operationKey), new QFilter("user", "=", userId)});
        if (n > 0) {
            Host.emit("unlocked", objectId, "operation", operationKey);
        }
    }

    public static DynamicObject getMutexData(QFilter filter) {
        return QueryServiceHelper.queryOne("bdtaxr_mutex", "id,objectid,operationkey,user.id,user.name",
            new QFilter[] {filter});
    }
}
