/*
 * Opens a declaration form inside the caller's flexpanelap container, using a copy of the caller's
 * custom parameters with display settings added. It checks the workflow step first: when page 2 is
 * requested and the stored status is below 2, it marks the form for refresh and updates the
 * status. With showmcinfo set, the form id switches to tcvvt_mc_declare and the org id also serves
 * as the group id.
 */
package kd.taxc.tcvvt.formplugin.declare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;

/**
 * @Description 申报页面打开
 * @Deprecated
 **/
@Deprecated
public class OpenDeclareUtils {
    /**
     * 打开申报页面
     * @param view 页面视图
     * @param sheetNames sheet页名称
     * @param showmcinfo true/false 是否显示名册表
     */
    public static void openDeclarePage(IFormView view, String sheetNames, boolean showmcinfo) {
        Map<String, Object> params = new HashMap<>(view.getFormShowParameter().getCustomParams());
        FormShowParameter formShowParameter = new FormShowParameter();
        params.put("sheetname", sheetNames);
        //校验工作流状态
        String orgid = (String) params.get("orgid");
        String skssqq = (String) params.get("skssqq");
        String skssqz = (String) params.get("skssqz");
        Integer currentStatus = Integer.valueOf(DeclareStepsUtils.getStatus(params, orgid, skssqq, skssqz));
        // focuspage must be a numeric string. For example, status 1 with focuspage 2 refreshes and
        // updates the status, while status 2, or any focuspage other than 2, sets refresh to
        // false.
        int reqStep = Integer.parseInt((String) params.get("focuspage"));
        if (currentStatus < reqStep && reqStep == 2) {
            params.put("refresh", "true");//刷新
            DeclareStepsUtils.updateStatus(params, orgid, skssqq, skssqz,view);
        } else {
            params.put("refresh", "false");
        }
        params.put("needwarn", "true");
        params.put("needremark", "true");
        params.put("ParentCache", "false");
        params.put("changedsave", "false");
        params.put("templatetype", "qhjtbs");

        formShowParameter.setFormId("tctb_declare");

        if (showmcinfo) {//查看名册
            params.put("submittedType", "3");
            params.put("groupid", orgid);
            formShowParameter.setFormId("tcvvt_mc_declare");
        }
        formShowParameter.setCustomParams(params);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        String pageid = formShowParameter.getPageId();
        // The new page id goes into the parent view's page cache, so this view must have a parent.
        IPageCache parCache = view.getParentView().getService(IPageCache.class);
        parCache.put("declarepageid", pageid);
        view.showForm(formShowParameter);
    }
}
