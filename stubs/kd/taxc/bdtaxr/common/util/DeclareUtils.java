// Tax base module stand-in: status operations on declaration bills: submit (A to B), unsubmit
// (B to A), audit (B to C), unaudit (C to A).
package kd.taxc.bdtaxr.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DeclareUtils {
    public static boolean submit(IFormView view, List<Object> pkIds, String key, String entity, boolean showAll) {
        String from = "submit".equals(key) || "unaudit".equals(key) ? ("submit".equals(key) ? "A" : "C") : "B";
        String to = "submit".equals(key) ? "B" : "audit".equals(key) ? "C" : "A";
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "billstatus",
            new QFilter[] {new QFilter("id", "in", pkIds)})) {
            if (!from.equals(bill.getString("billstatus"))) {
                view.showErrorNotification("单据状态为“" + bill.getString("billstatus") + "”，不能执行" + key + "。");
                return false;
            }
            bill.set("billstatus", to);
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
        view.showSuccessNotification(key + "成功。");
        return true;
    }
}
