// Tax base module stand-in: the tax orgs a user may see (the run's permitted orgs that are tax orgs).
package kd.taxc.bdtaxr.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcCombineDataServiceHelper {
    public static TaxResult<List<Long>> queryTaxcOrgIdsWithPerm(Long userId) {
        QFilter perm = Host.permOrgs() == null ? null : new QFilter("org", "in", Host.permOrgs());
        return TaxResult.ok(QueryServiceHelper.query("bastax_taxorg", "org", new QFilter[] {perm,
            new QFilter("status", "=", "1")}).stream().map(r -> r.getLong("org")).collect(Collectors.toList()));
    }

    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(Long userId, String viewNumber) {
        QFilter perm = Host.permOrgs() == null ? null : new QFilter("org", "in", Host.permOrgs());
        return TaxResult.ok(QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] {perm,
            new QFilter("view", "=", viewNumber)}).stream().map(r -> r.getLong("org")).collect(Collectors.toList()));
    }
}
