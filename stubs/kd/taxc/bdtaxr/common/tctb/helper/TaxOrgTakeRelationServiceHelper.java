// Tax base module stand-in: the orgs a tax org takes data from (tctb_take_relation rows: taxorg,
// takeorg).
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxOrgTakeRelationServiceHelper {
    /** The orgs and the orgs they take data from. */
    public static List<Long> getOrgTakeRelation(List<Long> orgIds, Date start, Date end) {
        List<Long> orgs = new ArrayList<>(orgIds);
        getOrgRelationMapByTaxOrgs(orgIds, start, end).values().forEach(orgs::addAll);
        return orgs;
    }

    /** Tax org id (as text) -> the orgs it takes data from. */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> orgIds, Date start, Date end) {
        Map<String, List<Long>> map = new HashMap<>();
        for (DynamicObject r : QueryServiceHelper.query("tctb_take_relation", "taxorg,takeorg",
            new QFilter[] {new QFilter("taxorg", "in", orgIds)})) {
            map.computeIfAbsent(r.getString("taxorg"), k -> new ArrayList<>()).add(r.getLong("takeorg"));
        }
        return map;
    }
}
