// Tax base module stand-in: orgs the user may see, among taxpayers or within an org view.
package kd.taxc.bdtaxr.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcCombineDataServiceHelper {
    public static TaxResult<List<Long>> queryTaxcOrgIdsWithPerm(Long userId) {
        return TaxResult.ok(orgs("bastax_taxorg", userId, new QFilter("istaxpayer", "=", "1")));
    }

    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(Long userId, String viewNumber) {
        return TaxResult.ok(orgs("bos_org_structure", userId, new QFilter("view", "=", viewNumber)));
    }

    private static List<Long> orgs(String entity, Long userId, QFilter filter) {
        List<Long> perm = Host.userId() == userId ? Host.permOrgs() : java.util.Collections.emptyList();
        QFilter permFilter = perm == null ? null : new QFilter("org", "in", perm);
        return QueryServiceHelper.query(entity, "org", new QFilter[] {filter, permFilter})
            .stream().map(r -> r.getLong("org")).distinct().collect(Collectors.toList());
    }
}
