/*
 * Drives the tax declaration wizard for this tax through its base class. The constructor hands the
 * base class its step-page map and a status service. The template type "gbcw" and the entity
 * "tcvvt_declare" are returned for the base class to use. Two hooks run per step: one builds the
 * custom parameters for the focused page, and the other, on step "1" with status "0", saves the
 * policy confirmation page before the wizard may move on. Both hooks read values the page cache is
 * expected to hold: "showmcinfo" and "declarepageid".
 */
package kd.taxc.tcvvt.formplugin.declare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractDeclarePlugin;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.tcvvt.formplugin.status.StatusService;

@Deprecated
public class TcvvtDeclarePlugin extends AbstractDeclarePlugin {
    public TcvvtDeclarePlugin() {
        super.setDeclarePageMap(TaxStepsConstant.getTcvvt());
        super.setStatusService(new StatusService());
    }

    /**
     * 报表模型：ｇｂｃｗ
     * @return TemplateType
     */
    @Override
    public String getTemplateType() {
        return "gbcw";
    }

    /**
     * 申报主信息实体
     * @return DeclareEntity
     */
    @Override
    public String getDeclarePageEntity() {
        return "tcvvt_declare";
    }

    @Override
    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("showmcinfo", getPageCache().get("showmcinfo"));
        // Only step "2" gets the template type, the parent-cache flag and a refresh flag. Refresh
        // is "false" when status is "2" and "true" otherwise, so status "1" gives "true".
        if ("2".equals(focuspage)) {
            customParams.put("templatetype", getTemplateType());
            customParams.put("ParentCache", "true");
            customParams.put("refresh", String.valueOf(!"2".equals(status)));
        }
        return customParams;
    }

    @Override
    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
        if (focusPage.equals("1")) {
            if ("0".equals(status)) {
            	// 保存政策确认页面数据
				String policypageid = getPageCache().get("declarepageid");
				// The policy page is found through the view id cached under "declarepageid", and
				// its whole data entity is saved as a "tcvvt_policy_confirm" record.
				DynamicObject dataEntity = getView().getView(policypageid).getModel().getDataEntity(true);
				OperationResult result = OperationServiceHelper.executeOperate("save", "tcvvt_policy_confirm", new DynamicObject[] { dataEntity }, OperateOption.create());
				if (!result.isSuccess()) {
					getView().showErrorNotification(ResManager.loadKDString("保存失败。", "TcvvtDeclarePlugin_0", "taxc-tcvvt", new Object[0]));
				}
				// The save result decides whether the step may advance. Every other step and
				// status passes unchecked.
				return result.isSuccess();
			}
		}
		return true;
	}
}
