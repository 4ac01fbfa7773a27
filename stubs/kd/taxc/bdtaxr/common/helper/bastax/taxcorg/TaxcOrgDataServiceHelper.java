// Tax base module stand-in: tax org records (bastax_taxorg) by org.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {
    private static final QFilter TAXPAYER = new QFilter("istaxpayer", "=", "1");

    public static TaxResult<Boolean> isTaxcOrgExistByOrgId(Long orgId) {
        return TaxResult.ok(QueryServiceHelper.exists("bastax_taxorg", new QFilter[] {new QFilter("org", "=", orgId)}));
    }

    public static TaxResult<Boolean> isTaxcOrgExistByOrgIdAndIsTaxpayer(Long orgId) {
        return TaxResult.ok(QueryServiceHelper.exists("bastax_taxorg", new QFilter[] {new QFilter("org", "=", orgId), TAXPAYER}));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        return TaxResult.ok(Arrays.asList(BusinessDataServiceHelper.load("bastax_taxorg", "id,org",
            new QFilter[] {new QFilter("org", "in", orgIds)})));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        return TaxResult.ok(Arrays.asList(BusinessDataServiceHelper.load("bastax_taxorg", "id,org",
            new QFilter[] {new QFilter("org", "in", orgIds), TAXPAYER})));
    }

    public static TaxResult<List<Long>> queryTaxcOrgIdByIsTaxpayer() {
        return TaxResult.ok(QueryServiceHelper.query("bastax_taxorg", "org", new QFilter[] {TAXPAYER})
            .stream().map(r -> r.getLong("org")).collect(Collectors.toList()));
    }
}
