// Host stand-in: code rules; a number is the entity's name and a new id from the store.
package kd.bos.servicehelper.coderule;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return entity.toUpperCase() + "-" + Store.get().newId();
    }
}
