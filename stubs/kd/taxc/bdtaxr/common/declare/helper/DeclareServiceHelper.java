// Tax base module stand-in: declarations' numbers, ids and cells. A declaration's cells are the
// template's formulas (bdtaxr_formula_edit of the template type), keyed "entity#row#field", each with
// its business value from the request, else "0.00"; a template without formulas shows the business
// values. A saved declaration (tcvat_nsrxx by id, else by org, type and period; its "data") shows
// its saved values unless the request asks for a refresh.
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareServiceHelper {
    public static String generateSBBNo(String entityName) {
        return generateSBBNo(entityName, null, null);
    }

    public static String generateSBBNo(String entityName, DynamicObject data, String orgId) {
        return CodeRuleServiceHelper.getNumber(entityName, data, orgId);
    }

    public static Long generateSBBId(String entityName) {
        return DBServiceHelper.genLongIds(entityName, 1)[0];
    }

    @SuppressWarnings("unchecked")
    public static DeclareResponseModel queryData(DeclareRequestModel request) {
        DeclareResponseModel response = new DeclareResponseModel();
        Map<String, String> data = response.getData();
        for (DynamicObject f : QueryServiceHelper.query("bdtaxr_formula_edit", "formulakey",
            new QFilter[] {new QFilter("taxtype", "=", request.getTemplateType())}, "formulakey")) {
            String key = f.getString("formulakey");
            String value = request.getBusinessMap().get(key);
            data.put(key, value == null ? "0.00" : value);
        }
        if (data.isEmpty()) {
            data.putAll(request.getBusinessMap());
        }
        DynamicObject saved = findDeclaration(request);
        if (saved != null && saved.getString("data") != null && !request.isRefresh()) {
            data.putAll(JSON.parseObject(saved.getString("data"), Map.class));
        }
        response.getParamMap().putAll(request.getBusinessMap());
        return response;
    }

    /** The declaration (tcvat_nsrxx) of the request's id, else of its org, template type and period. */
    public static DynamicObject findDeclaration(DeclareRequestModel request) {
        DynamicObject saved = request.getId() == null ? null : BusinessDataServiceHelper.loadSingle(request.getId(), "tcvat_nsrxx");
        return saved != null ? saved : BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", null, new QFilter[] {
            new QFilter("org", "=", request.getOrgId()), new QFilter("type", "=", request.getTemplateType()),
            new QFilter("skssqq", "=", DateUtils.stringToDate(request.getSkssqq())),
            new QFilter("skssqz", "=", DateUtils.stringToDate(request.getSkssqz()))});
    }

    /** Clears a declaration's saved cells. */
    public static void resetBySbbId(Long sbbId) {
        DynamicObject saved = sbbId == null ? null : BusinessDataServiceHelper.loadSingle(sbbId, "tcvat_nsrxx");
        if (saved != null) {
            saved.set("data", null);
            SaveServiceHelper.save(new DynamicObject[] {saved});
        }
    }
}
