/*
 * String keys for declaration table records and their fields.
 */
package kd.taxc.tcvvt.common.constant;

public class DBConstUtlis {
    /**
     * The same separator used between parts of the ImportDataConstant keys.
     */
    public static final String SPLITSTRING = "#";
    public static final String ID = "id";
    public static final String EWBLXH = "ewblxh";
    public static final String EWBLNAME = "ewblname";
    //申报表id
    public static final String SBBID = "sbbid";
    //类型
    public static final String TYPE = "type";
}
