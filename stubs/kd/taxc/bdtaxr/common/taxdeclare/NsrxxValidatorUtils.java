// Tax base module stand-in: an org's taxpayer record (tctb_tax_main) must be audited.
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class NsrxxValidatorUtils {
    public static void nsrxxReviewed(Long orgId) {
        if (!QueryServiceHelper.exists("tctb_tax_main", new QFilter[] {new QFilter("orgid", "=", orgId),
            new QFilter("status", "=", "C")})) {
            throw new KDBizException("纳税主体信息未审核。");
        }
    }
}
