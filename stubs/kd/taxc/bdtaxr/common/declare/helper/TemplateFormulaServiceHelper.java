// Tax base module stand-in: a template's formulas (bdtaxr_formula_edit of its type), key to formula.
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TemplateFormulaServiceHelper {
    public static Map<String, String> getMetaDataListByTmpId(Long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne("bdtaxr_template_main", "type.number type",
            new QFilter[] {new QFilter("id", "=", templateId)});
        Map<String, String> formulas = new LinkedHashMap<>();
        if (template != null) {
            for (DynamicObject f : QueryServiceHelper.query("bdtaxr_formula_edit", "formulakey,formula",
                new QFilter[] {new QFilter("taxtype", "=", template.getString("type"))}, "formulakey")) {
                formulas.put(f.getString("formulakey"), f.getString("formula"));
            }
        }
        return formulas;
    }

    /** The template's cell keys ("table#row#column"), each with its formula. */
    public static Map<String, String> getTemplateKeys(Long templateId) {
        return getMetaDataListByTmpId(templateId);
    }
}
