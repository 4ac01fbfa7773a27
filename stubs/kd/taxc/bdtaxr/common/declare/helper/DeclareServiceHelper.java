// Tax base module stand-in: declarations' numbers and cells. A declaration's cells are the
// template's formulas (bdtaxr_formula_edit of the template type), keyed "entity#row#field"; a saved
// declaration (tcvat_nsrxx, its "cells" entry) shows its saved values unless the request asks for a
// refresh, otherwise a cell takes its business value from the request, else "0.00".
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;

public class DeclareServiceHelper {
    public static String generateSBBNo(String entityName) {
        return CodeRuleServiceHelper.getNumber(entityName, null, null);
    }

    public static DeclareResponseModel queryData(DeclareRequestModel request) {
        DeclareResponseModel response = new DeclareResponseModel();
        Map<String, String> data = response.getData();
        for (DynamicObject f : QueryServiceHelper.query("bdtaxr_formula_edit", "formulakey",
            new QFilter[] {new QFilter("taxtype", "=", request.getTemplateType())}, "formulakey")) {
            String key = f.getString("formulakey");
            String value = request.getBusinessMap().get(key);
            data.put(key, value == null ? "0.00" : value);
        }
        DynamicObject saved = request.getId() == null ? null : BusinessDataServiceHelper.loadSingle(request.getId(), "tcvat_nsrxx");
        if (saved != null && !request.isRefresh()) {
            for (DynamicObject cell : saved.getDynamicObjectCollection("cells")) {
                data.put(cell.getString("cellkey"), cell.getString("cellvalue"));
            }
        }
        response.getParamMap().putAll(request.getBusinessMap());
        return response;
    }

    /** Clears a declaration's saved cells. */
    public static void resetBySbbId(Long sbbId) {
        DynamicObject saved = sbbId == null ? null : BusinessDataServiceHelper.loadSingle(sbbId, "tcvat_nsrxx");
        if (saved != null) {
            saved.getDynamicObjectCollection("cells").clear();
            SaveServiceHelper.save(new DynamicObject[] {saved});
        }
    }
}
