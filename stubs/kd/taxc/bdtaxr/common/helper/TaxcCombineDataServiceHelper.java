// Tax base module stand-in: orgs the user may see (the script's "permOrgs"), of the tax orgs or
// of an org view (bos_org_structure).
package kd.taxc.bdtaxr.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcCombineDataServiceHelper {
    public static TaxResult<List<Long>> queryTaxcOrgIdsWithPerm(Long userId) {
        return TaxResult.ok(permitted(userId, QueryServiceHelper.query("bastax_taxorg", "org", null)
            .stream().map(r -> r.getLong("org")).collect(Collectors.toList())));
    }

    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(Long userId, String viewNumber) {
        return TaxResult.ok(permitted(userId, QueryServiceHelper.query("bos_org_structure", "org",
            new QFilter[] {new QFilter("view", "=", viewNumber)}).stream().map(r -> r.getLong("org")).collect(Collectors.toList())));
    }

    private static List<Long> permitted(Long userId, List<Long> orgIds) {
        List<Long> perm = Host.permOrgs();
        return orgIds.stream().distinct().filter(id -> Host.userId() == userId && (perm == null || perm.contains(id)))
            .collect(Collectors.toList());
    }
}
