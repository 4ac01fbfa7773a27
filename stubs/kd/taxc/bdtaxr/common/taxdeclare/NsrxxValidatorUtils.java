// Tax base module stand-in: refuses work on an org whose taxpayer record (tctb_tax_main) is not
// audited (status "C") or is under review (billstatus "B"), with the error code nsrxxReviewed.
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class NsrxxValidatorUtils {
    public static void nsrxxReviewed(Long orgId) {
        if (!QueryServiceHelper.exists("tctb_tax_main", new QFilter[] {new QFilter("orgid", "=", orgId),
            new QFilter("status", "=", "C"), new QFilter("billstatus", "!=", "B")})) {
            throw new KDBizException(new ErrorCode("nsrxxReviewed", "The taxpayer record of org " + orgId
                + " is not audited or is under review."));
        }
    }
}
