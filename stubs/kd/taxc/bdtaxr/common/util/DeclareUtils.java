// Tax base module stand-in: runs a declaration operation (submit, audit, unaudit) on declarations:
// submit moves billstatus A to B, audit B to C, unaudit C to A; a declaration in another status is
// refused with an error. Returns whether all went through. Without a form (unsubmit moves B to A),
// the declarations that can't move get an error in the operation result handed back.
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
        String from = "submit".equals(action) ? "A" : "audit".equals(action) ? "B" : "unaudit".equals(action) ? "C" : null;
        String to = "submit".equals(action) ? "B" : "audit".equals(action) ? "C" : "A";
        for (Object pk : pks) {
            DynamicObject d = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (d == null || from == null || !from.equals(d.getString("billstatus"))) {
                view.showErrorNotification("Operation " + action + " cannot run on declaration " + pk + ".");
                return false;
            }
            d.set("billstatus", to);
            SaveServiceHelper.save(new DynamicObject[] {d});
        }
        if (showSuccess) {
            view.showSuccessNotification("Operation " + action + " succeeded.");
        }
        return true;
    }

    public static ValidDataResultVo submit(List<Object> pks, String action, String entity, boolean showSuccess) {
        String from = "submit".equals(action) ? "A" : "unsubmit".equals(action) || "audit".equals(action) ? "B"
            : "unaudit".equals(action) ? "C" : null;
        String to = "audit".equals(action) ? "C" : "submit".equals(action) ? "B" : "A";
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject d = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (d == null || from == null || !from.equals(d.getString("billstatus"))) {
                result.addErrorInfo(new OperateErrorInfo("Operation " + action + " cannot run on declaration " + pk
                    + " in status " + (d == null ? null : d.getString("billstatus")) + ".", pk));
                continue;
            }
            d.set("billstatus", to);
            SaveServiceHelper.save(new DynamicObject[] {d});
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(false);
            return new ValidDataResultVo(false, "Operation " + action + " failed.", result);
        }
        return new ValidDataResultVo(true, showSuccess ? "Operation " + action + " succeeded." : "", null);
    }
}
