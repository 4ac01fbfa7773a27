/*
 * Cell formula type codes "1" to "4" and the string keys used to match formula parts.
 */
package kd.taxc.tcvvt.common.constant;

public class FormulaConstant {
    //单元格常量-单元格计算
    public static final String CALCULATE_TYPE = "1";
    //单元格常量-校验
    public static final String VALIDATE_TYPE = "2";
    //单元格常量-特殊属性
    public static final String CELLTYPE_TYPE = "3";
    //单元格常量-文案值
    public static final String TEXT_TYPE = "4";

    //匹配字段

    public static final String CALCULATE = "calculate";
    public static final String VALIDATE = "validate";
    /**
     * Only this key is camelCase, and matching is case-sensitive.
     */
    public static final String CELLTYPE = "cellType";
}
