/*
 * Checks whether an org is an enabled taxpayer by looking for a matching tctb_tax_main row, and
 * can tell the user on the form when it is not.
 */
package kd.taxc.tcvvt.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgCheckServiceHelper {
    /**
     * 校验组织是否为已启用的纳税主体；不可用时返回 true，needMsg 时提示
     */
    public static boolean checkOrgAndEnable(IFormView view, String orgId, boolean needMsg) {
        // orgId must be numeric text: Long.parseLong throws NumberFormatException on null, blank
        // or other text.
        QFilter filter = new QFilter("orgid", "=", Long.parseLong(orgId)).and(new QFilter("enable", "=", "1"));
        boolean unusable = !QueryServiceHelper.exists("tctb_tax_main", new QFilter[]{filter});
        if (unusable && needMsg) {
            view.showErrorNotification(ResManager.loadKDString("该组织不是已启用的纳税主体。", "OrgCheckServiceHelper_0", "taxc-tcvvt"));
        }
        return unusable;
    }
}
