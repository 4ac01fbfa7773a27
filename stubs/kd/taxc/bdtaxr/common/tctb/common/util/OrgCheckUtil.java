// Tax base module stand-in: whether an org may use a tax app: the user holds the org and it has an
// enabled taxpayer record (tctb_tax_main). Gives true, and shows why, when it may not.
package kd.taxc.bdtaxr.common.tctb.common.util;

import host.Host;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgCheckUtil {
    public static boolean check(IFormView view, String orgId, String appId, String categoryType) {
        Long org = Long.valueOf(orgId);
        if (Host.permOrgs() != null && !Host.permOrgs().contains(org)) {
            view.showErrorNotification("没有该组织的权限。");
            return true;
        }
        if (!QueryServiceHelper.exists("tctb_tax_main", new QFilter[] {new QFilter("orgid", "=", org),
            new QFilter("enable", "=", "1")})) {
            view.showErrorNotification("该组织不是已启用的纳税主体。");
            return true;
        }
        return false;
    }
}
