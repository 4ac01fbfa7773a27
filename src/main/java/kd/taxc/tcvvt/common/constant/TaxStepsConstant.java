package kd.taxc.tcvvt.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.taxc.tcvvt.common.enums.DeclarePageType;

/**
 * The steps of the declaration workbenches: step number ("1", "2") to its page.
 */
public class TaxStepsConstant {

    /**
     * The older workbench: policy confirmation, then the declaration page.
     */
    public static Map<String, DeclarePageType> getTcvvt() {
        Map<String, DeclarePageType> steps = new LinkedHashMap<>();
        steps.put("1", DeclarePageType.TCVVT_PAGE1);
        steps.put("2", DeclarePageType.TCVVT_PAGE2);
        return steps;
    }

    /**
     * The financial statement workbench: the report selection page, then the declaration page.
     */
    public static Map<String, DeclarePageType> getTcvvtReport() {
        Map<String, DeclarePageType> steps = new LinkedHashMap<>();
        steps.put("1", DeclarePageType.TCVVTREPORT_PAGE1);
        steps.put("2", DeclarePageType.TCVVTREPORT_PAGE2);
        return steps;
    }
}
