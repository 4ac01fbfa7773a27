// Tax base module stand-in: the accounting orgs a tax org takes its data from (tctb_org_relation:
// taxorg, org); a tax org without relations takes its own data.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxOrgTakeRelationServiceHelper {
    /** The tax orgs and the orgs they take data from. */
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgs, Date start, Date end) {
        List<Long> orgs = new ArrayList<>(taxOrgs);
        getOrgRelationMapByTaxOrgs(taxOrgs, start, end).values().forEach(orgs::addAll);
        return orgs;
    }

    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgs, Date start, Date end) {
        Map<String, List<Long>> relations = new LinkedHashMap<>();
        for (Long taxOrg : taxOrgs) {
            List<Long> orgs = new ArrayList<>();
            for (DynamicObject r : QueryServiceHelper.query("tctb_org_relation", "org",
                new QFilter[] {new QFilter("taxorg", "=", taxOrg)})) {
                orgs.add(r.getLong("org"));
            }
            if (orgs.isEmpty()) {
                orgs.add(taxOrg);
            }
            relations.put(String.valueOf(taxOrg), orgs);
        }
        return relations;
    }
}
