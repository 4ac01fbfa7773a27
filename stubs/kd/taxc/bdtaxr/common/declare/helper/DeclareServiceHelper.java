// Tax base module stand-in: numbers and ids of declaration bills.
package kd.taxc.bdtaxr.common.declare.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class DeclareServiceHelper {
    public static String generateSBBNo(String entity, DynamicObject data, String orgId) {
        return CodeRuleServiceHelper.getNumber(entity, data, orgId);
    }

    public static Long generateSBBId(String entity) {
        return DBServiceHelper.genLongIds(entity, 1)[0];
    }
}
