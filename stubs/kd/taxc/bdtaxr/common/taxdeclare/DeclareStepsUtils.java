// Tax base module stand-in: the step bar of a declaration workbench: shows which step is in focus
// and how far the declaration has got. For the older workbench (AbstractDeclarePlugin) the status
// is kept on the record of the org and period in the status entity that the workbench passes its
// pages ("statusentity").
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DeclareStepsUtils {
    public static void resetSteps(int totalSteps, String focusPage, String status, IFormView view) {
        Host.emit("steps", totalSteps, "focus", focusPage, "status", status, "form", view.getFormId());
    }

    public static void resetParentSteps(int totalSteps, String focusPage, String status, IFormView view) {
        resetSteps(totalSteps, focusPage, status, view.getParentView());
    }

    /** The status of the org and period; "0" when it has no record or none is set. */
    public static String getStatus(Map<String, Object> params, String orgid, String skssqq, String skssqz) {
        DynamicObject record = statusRecord((String)params.get("statusentity"), orgid, skssqq, skssqz);
        String status = record == null ? null : record.getString("status");
        return status == null || status.isEmpty() ? "0" : status;
    }

    /** Sets the status of the org and period to the step of the page ("focuspage"). */
    public static void updateStatus(Map<String, Object> params, String orgid, String skssqq, String skssqz, IFormView view) {
        DynamicObject record = statusRecord((String)params.get("statusentity"), orgid, skssqq, skssqz);
        if (record != null) {
            record.set("status", params.get("focuspage"));
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
    }

    static DynamicObject statusRecord(String entity, String orgid, String skssqq, String skssqz) {
        if (entity == null || orgid == null || orgid.isEmpty() || skssqq == null || skssqz == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {new QFilter("orgid", "=", Long.parseLong(orgid)),
            new QFilter("startdate", "=", host.Values.toDate(skssqq)), new QFilter("enddate", "=", host.Values.toDate(skssqz))});
    }
}
