// Tax base module stand-in: checks a declaration's cells against the template's check formulas.
package kd.taxc.bdtaxr.business.formula;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface FormulaService {
    List<Map<String, String>> checkFormulasNew(DeclareRequestModel request, Map<String, String> data,
        Map<String, String> params, Object options);
}
