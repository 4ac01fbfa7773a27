// Tax base module stand-in: taxpayer records (tctb_tax_main) of tax orgs.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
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
}
