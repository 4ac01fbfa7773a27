// Tax base module stand-in: the orgs whose rows a rule reads: the given orgs and the orgs they take
// data from.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EngineCalcFilterService {
    public static List<Long> getOrgListByRelation(Map<String, List<Long>> relations, List<Long> orgList, String entity,
        String entityKey, String orgField) {
        Set<Long> orgs = new LinkedHashSet<>(orgList);
        for (Long org : orgList) {
            List<Long> taken = relations.get(String.valueOf(org));
            if (taken != null) {
                orgs.addAll(taken);
            }
        }
        return new ArrayList<>(orgs);
    }
}
