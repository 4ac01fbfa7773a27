// Tax base module stand-in: taxpayer records (tctb_tax_main) of tax orgs: orgid, taxorg, enable,
// status and billstatus ("C": audited), taxationsys, accountingstandards.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {
    /** Orgs of enabled, audited (status "C") mainland (taxationsys 1) taxpayer records. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayer() {
        return TaxResult.ok(QueryServiceHelper.query("tctb_tax_main", "orgid",
            new QFilter[] {new QFilter("enable", "=", "1"), new QFilter("status", "=", "C"),
                new QFilter("taxationsys", "=", 1L)})
            .stream().map(r -> r.getLong("orgid")).distinct().collect(Collectors.toList()));
    }

    /** Enabled, audited records of the orgs. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        return TaxResult.ok(Arrays.asList(BusinessDataServiceHelper.load("tctb_tax_main", null,
            new QFilter[] {new QFilter("orgid", "in", orgIds), new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C")})));
    }

    /** Records of the orgs whatever their status, of one taxation system when one is given. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIdsWithNoStatus(List<Long> orgIds, Long taxationsysId) {
        QFilter sys = taxationsysId == null ? null : new QFilter("taxationsys", "=", taxationsysId);
        return TaxResult.ok(Arrays.asList(BusinessDataServiceHelper.load("tctb_tax_main", null,
            new QFilter[] {new QFilter("orgid", "in", orgIds), sys})));
    }

    /** The taxpayer records of the orgs (null: all) in a taxation system (null: any), with the custom filters. */
    public static TaxResult<DynamicObjectCollection> queryTaxcMainByCustomFilter(List<Long> orgIds, Long taxationsys,
        String selectFields, QFilter[] customFilters, String orderBy) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(orgIds == null ? null : new QFilter("orgid", "in", orgIds));
        filters.add(taxationsys == null ? null : new QFilter("taxationsys", "=", taxationsys));
        if (customFilters != null) {
            filters.addAll(Arrays.asList(customFilters));
        }
        return TaxResult.ok(QueryServiceHelper.query("tctb_tax_main", selectFields, filters.toArray(new QFilter[0]), orderBy));
    }

    /** Records of the orgs that declare VAT (a category row of tax type "zzs"). */
    public static TaxResult<List<DynamicObject>> queryTaxcMainZzsByOrgId(List<Long> orgIds) {
        return TaxResult.ok(Arrays.asList(BusinessDataServiceHelper.load("tctb_tax_main", null,
            new QFilter[] {new QFilter("orgid", "in", orgIds), new QFilter("categoryentryentity.taxtype", "=", "zzs")})));
    }
}
