package kd.taxc.tcvvt.common.constant;

/**
 * 公共字段常量类
 * 与具体业务无关的字段放这里
 *
 */
public class CommonConstant {

    /**
     * ID字段名称
     */
    public static final String ID = "id";

    /**
     * 组织字段名
     */
    public static final String ORG_ID = "orgid";

    /**
     * 开始时间
     */
    public static final String START_DATE = "startdate";

    /**
     * 结束时间
     */
    public static final String END_DATE = "enddate";

    /**
     * 所属期
     */
    public static final String PERIOD = "period";

    /**
     * 状态
     */
    public static final String STATUS = "status";
}
