// Tax base module stand-in: the older declaration workbench. Its org and period are the fields org,
// startdate and enddate (on open, the custom params orgid, skssqq and skssqz). The page of the step
// in focus (the declare page map: step to form) opens in the container "flexpanelap" with the
// params orgid, skssqq, skssqz, status, focuspage, statusentity and the plug-in's own
// (createCustomParams); a page of the status entity opens the org's record of the period when
// there is one. Operations "next" (when checkBeforeNextStep allows) and "forward" move the focus.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractDeclarePlugin extends AbstractFormPlugin {
    private Map<String, String> declarePageMap;
    private IStatusService statusService;

    public void setDeclarePageMap(Map<String, String> declarePageMap) {
        this.declarePageMap = declarePageMap;
    }

    public void setStatusService(IStatusService statusService) {
        this.statusService = statusService;
    }

    public abstract String getTemplateType();

    public abstract String getDeclarePageEntity();

    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        return new HashMap<>();
    }

    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
        return true;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        getModel().setValue("org", params.get("orgid"));
        getModel().setValue("startdate", params.get("skssqq"));
        getModel().setValue("enddate", params.get("skssqz"));
    }

    @Override
    public void afterBindData(EventObject e) {
        showStep("1");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String focus = getPageCache().get("focuspage");
        int step = Integer.parseInt(focus);
        String[] v = selection();
        if ("next".equals(e.getOperateKey()) && declarePageMap.containsKey(String.valueOf(step + 1))
            && checkBeforeNextStep(v[0], v[1], v[2], status(v), focus)) {
            showStep(String.valueOf(step + 1));
        } else if ("forward".equals(e.getOperateKey()) && step > 1) {
            showStep(String.valueOf(step - 1));
        }
    }

    private void showStep(String focus) {
        String[] v = selection();
        String status = status(v);
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", v[0]);
        params.put("skssqq", v[1]);
        params.put("skssqz", v[2]);
        params.put("status", status);
        params.put("focuspage", focus);
        params.put("statusentity", statusService.getStatusEntity());
        params.putAll(createCustomParams(v[0], v[1], v[2], status, focus));
        String form = declarePageMap.get(focus);
        DynamicObject record = form.equals(statusService.getStatusEntity())
            ? DeclareStepsUtils.statusRecord(form, v[0], v[1], v[2]) : null;
        BillShowParameter page = new BillShowParameter();
        page.setFormId(form);
        page.setPkId(record == null ? null : record.getPkValue());
        page.setCustomParams(params);
        page.getOpenStyle().setShowType(ShowType.InContainer);
        page.getOpenStyle().setTargetKey("flexpanelap");
        getPageCache().put("declarepageid", page.getPageId());
        getPageCache().put("focuspage", focus);
        DeclareStepsUtils.resetSteps(declarePageMap.size(), focus, status, getView());
        getView().showForm(page);
    }

    private String status(String[] v) {
        Map<String, Object> params = new HashMap<>();
        params.put("statusentity", statusService.getStatusEntity());
        return DeclareStepsUtils.getStatus(params, v[0], v[1], v[2]);
    }

    /** The org id and the period as yyyy-MM-dd, null where not chosen. */
    private String[] selection() {
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        return new String[] {org == null ? null : String.valueOf(org.getPkValue()), day("startdate"), day("enddate")};
    }

    private String day(String field) {
        Date d = (Date)getModel().getValue(field);
        return d == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").format(d);
    }
}
