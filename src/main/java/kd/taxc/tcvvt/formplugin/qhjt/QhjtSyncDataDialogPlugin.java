/*
 * When the dialog's "sure" operation succeeds, this code runs a data sync for the group chosen in
 * the "ssjt" field on behalf of the current user and reports back to the parent page. If
 * QhjtCommonBusiness.syncData returns false, a tip is shown, but the success flag is still
 * returned to the parent. Only an exception skips the return and shows an error instead.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tcvvt.business.qhjt.QhjtCommonBusiness;

public class QhjtSyncDataDialogPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(QhjtSyncDataDialogPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A failed operation stops here, so a platform-side failure is never followed by a sync
        // attempt.
        boolean success = args.getOperationResult().isSuccess();
        if (!success) {
            return;
        }
        if (args.getSource() instanceof Donothing && "sure".equals(((Donothing) args.getSource()).getOperateKey())) {
            // With no group selected, nothing is synced and nothing is returned to the parent.
            DynamicObject jtMc = this.getModel().getDataEntity(true).getDynamicObject("ssjt");
            if (jtMc == null) {
                return;
            }
            try {
                boolean syncData = QhjtCommonBusiness.syncData(RequestContext.get().getCurrUserId() , jtMc);
                if (!syncData) {
                    // 数据同步中，请稍后重试
                    this.getView().showTipNotification(ResManager.loadKDString("数据同步中，请稍后重试。", "QhjtSyncDataDialogPlugin_0", "taxc-tcvvt", new Object[0]));
                }
                // This is reached for both true and false results of syncData, so the parent
                // receives success "Y" unless syncData throws.
                Map<String, Object> returnData = new HashMap<>();
                returnData.put("success", "Y");
                this.getView().returnDataToParent(returnData);
            } catch (Exception ex) {
                // The full stack trace text is logged rather than just the message, and no data is
                // returned to the parent on this path.
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                // 同步税务组织出现异常
                logger.error("同步税务组织出现异常：{}", exceptionStackTraceMessage);
                // 出现异常，请稍后重试或联系管理员。
                this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "QhjtSyncDataDialogPlugin_1", "taxc-tcvvt", new Object[0]));
            }
        }
    }
}
