// Host stand-in: code rules. A rule of bos_coderule (entity, prefix) numbers an entity's bills as
// prefix + a number from the store's sequence; an entity without a rule uses its name as prefix.
package kd.bos.servicehelper.coderule;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {
    public static String getNumber(String entityNumber, DynamicObject dataObject, String mainOrgId) {
        DynamicObject rule = QueryServiceHelper.queryOne("bos_coderule", "prefix",
            new QFilter[] {new QFilter("entity", "=", entityNumber)});
        return (rule == null ? entityNumber + "-" : rule.getString("prefix")) + Store.get().newId();
    }
}
