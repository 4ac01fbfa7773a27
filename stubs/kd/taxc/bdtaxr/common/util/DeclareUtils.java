// Tax base module stand-in: runs a declaration operation on declarations: submit moves billstatus
// A to B, unsubmit B to A, audit B to C, unaudit C to A; a declaration in another status is refused
// with an error. Returns whether all went through. Without a form, the declarations that can't move
// get an error in the operation result handed back.
package kd.taxc.bdtaxr.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

public class DeclareUtils {
    public static boolean submit(IFormView view, List<Object> pks, String action, String entity, boolean showSuccess) {
        for (Object pk : pks) {
            DynamicObject d = BusinessDataServiceHelper.loadSingle(pk, entity);
            String status = d == null ? null : d.getString("billstatus");
            if (from(action) == null || !from(action).equals(status)) {
                view.showErrorNotification("单据状态为“" + status + "”，不能执行" + action + "。");
                return false;
            }
            d.set("billstatus", to(action));
            SaveServiceHelper.save(new DynamicObject[] {d});
        }
        if (showSuccess) {
            view.showSuccessNotification(action + "成功。");
        }
        return true;
    }

    public static ValidDataResultVo submit(List<Object> pks, String action, String entity, boolean showSuccess) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject d = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (d == null || from(action) == null || !from(action).equals(d.getString("billstatus"))) {
                result.addErrorInfo(new OperateErrorInfo("Operation " + action + " cannot run on declaration " + pk
                    + " in status " + (d == null ? null : d.getString("billstatus")) + ".", pk));
                continue;
            }
            d.set("billstatus", to(action));
            SaveServiceHelper.save(new DynamicObject[] {d});
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(false);
            return new ValidDataResultVo(false, "Operation " + action + " failed.", result);
        }
        return new ValidDataResultVo(true, showSuccess ? "Operation " + action + " succeeded." : "", null);
    }

    private static String from(String action) {
        return "submit".equals(action) ? "A" : "unsubmit".equals(action) || "audit".equals(action) ? "B"
            : "unaudit".equals(action) ? "C" : null;
    }

    private static String to(String action) {
        return "audit".equals(action) ? "C" : "submit".equals(action) ? "B" : "A";
    }
}
