/*
 * Works with access-configuration records keyed by their access project and project caliber joined
 * with a hyphen. One method turns a set of record ids into such keys, and another returns the ids
 * of enabled public rules whose key is not in a given set. Passing the first method's output to
 * the second therefore yields the public rules not already chosen. A third method loads configs by
 * id with the display names of both fields.
 */
package kd.taxc.tcvvt.business.tras;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TrasSharingplanbusinessImpl {
    /**
     * 方案适用规则
     * @param unikey
     * @return
     */
    public static Set<Long> trasSharingPlanFilterId(Set<String> unikey){
        Set<Long> ids = new HashSet<>();
        //查询公共规则
        QFilter ruletypeF = new QFilter("ruletype", "=", "public");
        QFilter enableF = new QFilter("enable", "=", "1");
        DynamicObjectCollection tcvvtTrasAccessconfig = QueryServiceHelper.query("tcvvt_tax_accessconfig", "id,accessproject,projectcaliber", new QFilter[]{ruletypeF,enableF});
        for (DynamicObject dyo : tcvvtTrasAccessconfig) {
            Long id = dyo.getLong("id");
            String accessproject = dyo.getString("accessproject");
            String projectcaliber = dyo.getString("projectcaliber");
            // The key must be built exactly as in getUnikeysByIds, or nothing matches and every
            // enabled public rule is returned.
            String key = accessproject + "-" + projectcaliber;
            if (!unikey.contains(key)){
                ids.add(id);
            }
        }
        System.out.println();
        return ids;
    }

    /**
     * 组装key
     * @param ids
     * @return
     */
    public static Set<String> getUnikeysByIds(Set<Object> ids) {
        Set<String> unikeys = new HashSet<>();
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection tcvvtTrasAccessconfig = QueryServiceHelper.query("tcvvt_tax_accessconfig", "id,accessproject,projectcaliber", new QFilter[]{qFilter});
        for (DynamicObject dyo : tcvvtTrasAccessconfig) {
            // Records that share the same field pair collapse into one key in the set.
            String unikey = dyo.getString("accessproject") + "-" + dyo.getString("projectcaliber");
            unikeys.add(unikey);
        }
        return unikeys;
    }


    /**
     * 通过IDS找集合
     * @param ids
     * @return
     */
    public static DynamicObjectCollection getAccessconfigByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query("tcvvt_tax_accessconfig", "id,accessproject.name,projectcaliber.name", new QFilter[]{qFilter});
    }

}
