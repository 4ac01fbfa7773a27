// Tax base module stand-in: the check formulas (bdtaxr_formula_edit, formulatype "2") of the
// template type: each "a=b" formula whose two cells differ gives a result row (formulakey, message).
package kd.taxc.bdtaxr.business.formula.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.formula.FormulaService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class FormulaServiceImpl implements FormulaService {
    @Override
    public List<Map<String, String>> checkFormulasNew(DeclareRequestModel request, Map<String, String> data,
        Map<String, String> params, Object options) {
        List<Map<String, String>> failed = new ArrayList<>();
        for (DynamicObject f : QueryServiceHelper.query("bdtaxr_formula_edit", "formulakey,formula",
            new QFilter[] {new QFilter("taxtype", "=", request.getTemplateType()), new QFilter("formulatype", "=", "2")})) {
            String[] sides = f.getString("formula").split("=");
            if (sides.length == 2 && Values.compare(Values.toDecimal(data.get(sides[0].trim())),
                Values.toDecimal(data.get(sides[1].trim()))) != 0) {
                Map<String, String> r = new HashMap<>();
                r.put("formulakey", f.getString("formulakey"));
                r.put("message", f.getString("formula"));
                failed.add(r);
            }
        }
        return failed;
    }
}
