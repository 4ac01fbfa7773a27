/*
 * Field, entity and filter keys for the group roster entity, its group plan and the filter
 * controls on its list page, with status and yes/no codes stored as strings. The class is marked
 * deprecated, so any use compiles with a deprecation warning.
 */
package kd.taxc.tcvvt.common.constant;

@Deprecated
public class RollInformationConstant {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String COMMA = ",";

    /**
     * 集团花名册
     */
    public final static String ROLL_LIST_ENTITY = "tcvvt_roll_list";
    public final static String GROUPPLAN_ENTITY = "tcvvt_group_book";
    public final static String GROUPPLAN_TAX_MAIN = "tctb_tax_main";
    public final static String GROUPPLAN = "groupplan";
    public final static String GROUPPLAN_ID = "groupplan.id";
    public final static String GROUPPLAN_NAME = "groupplan.name";
    public final static String GROUPPLAN_STARTDATE = "startdate";
    public final static String GROUPPLAN_ENDDATE = "enddate";
    public final static String GROUPPLAN_STATUS = "status";
    /**
     * Group plan status codes are the strings 1 to 3, not numbers, so they must be compared as
     * strings.
     */
    public final static String GROUPPLAN_STATUS_SAVE = "1";
    public final static String GROUPPLAN_STATUS_ENABLE = "2";
    public final static String GROUPPLAN_STATUS_DISENABLE = "3";
    public final static String ORG = "org";
    public final static String ORGID = "orgid";
    public final static String ORG_ID = "org.id";
    public final static String ORG_NAME = "org.name";

    /**
     * 主界面/筛选器相关
     */
    public final static String FILTER_ISVALID = "isvalidfilter";
    /**
     * The orgname filter field, reached by id or name through the dotted keys below.
     */
    public final static String FILTER_ORG = "orgname";
    public final static String FILTER_ORG_ID = "orgname.id";
    public final static String FILTER_ORG_NAME = "orgname.name";
    public final static String FILTER_ROLLSTATUS = "rollstatusfilter";
    public final static String FILTER_ISABROAD = "isabroad";
    public final static String FILTER_POINTCOMPANY = "pointcompany";
    /**
     * Shares the value groupplan with GROUPPLAN and ROLL_GROUPPLAN.
     */
    public final static String FILTER_GROUPPLAN = "groupplan";
    public final static String FILTER_ISPUBLIC = "ispubliccompany";

    /**
     * Edit and validity codes reuse the same strings: 1 means not edited for one field and valid
     * for the other. A code is therefore only meaningful together with the field it was read from.
     */
    public final static String STATUS_EDITED = "2";
    public final static String STATUS_NOT_EDITED = "1";
    public final static String STATUS_EMPTY = "";
    public final static String STATUS_VALID = "1";
    public final static String STATUS_INVALID = "2";

    /**
     * 集团花名实体/界面/单据 相关
     */
    public final static String ROLL_ROLLSTATUS = "rollstatus";
    public final static String ROLL_ISPOINTCOMPANY = "ispointcompany";
    public final static String ROLL_ISPUBLICCOMPANY = "ispubliccompany";
    public final static String ROLL_ISVALID = "isvalid";
    public final static String ROLL_ORG = "org";
    public final static String ROLL_ORG_NAME = "org.name";
    public final static String ROLL_GROUPPLAN = "groupplan";
    public final static String ROLL_ISABROAD = "isabroad";
    /**
     * The abroad flag is stored as 1 for yes and 2 for no, not as a boolean.
     */
    public final static String ROLL_ISABROAD_YES = "1";
    public final static String ROLL_ISABROAD_NO = "2";
    public final static String ROLL_ADDRESS = "address";
    public final static String ROLL_SUPERORGNAME = "superorgname";
    public final static String ROLL_TAXERNAME = "taxername";
    public final static String ROLL_REGISTERTYPE = "registertype";
    public final static String ROLL_CREDITCODE = "creditcode";
    public final static String ROLL_CODEANDNAME = "codeandname";
    public final static String ROLL_PARENTID = "parentid";
    /**
     * 列表查询相关
     */
    public final static String ENTITY_FIELDS = "groupplan,org,electronicfileno,leverno,address,taxername,nationtaxsn,localtaxsn,creditcode,registertype,accountway,codeandname,nationtaxorg,localtaxorg,isabroad,isvirtualnode,commitername,commiterphone,grouproll,superorgname,ispointcompany,ispubliccompany,stockno";

}
