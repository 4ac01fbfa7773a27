// Tax base module stand-in: a source table's (tctb_custom_datasource) rule fields: "orgstate" is the
// field holding the accounting org (its entry row marked orgstate).
package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RuleConfigUtils {
    public static Map<String, String> get(Long tableId) {
        Map<String, String> fields = new HashMap<>();
        for (DynamicObject r : QueryServiceHelper.query("tctb_custom_datasource",
            "entryentity.fieldname fieldname,entryentity.orgstate orgstate", new QFilter[] {new QFilter("id", "=", tableId)})) {
            if (r.getBoolean("orgstate")) {
                fields.put("orgstate", r.getString("fieldname"));
            }
        }
        return fields;
    }
}
