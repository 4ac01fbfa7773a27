// Tax base module stand-in: the accounting orgs whose rows of a source table count for tax orgs.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EngineCalcFilterService {
    public static List<Long> getOrgListByRelation(Map<String, List<Long>> relations, List<Long> taxOrgs,
        String entryName, String entityKey, String orgFieldName) {
        List<Long> orgs = new ArrayList<>();
        for (Long taxOrg : taxOrgs) {
            for (Long org : relations.getOrDefault(String.valueOf(taxOrg), Collections.singletonList(taxOrg))) {
                if (!orgs.contains(org)) {
                    orgs.add(org);
                }
            }
        }
        return orgs;
    }
}
