/*
 * Field names and fixed values for organization records, plus declaration type codes and tax view
 * identifiers. Status values "1" to "3" belong to the status field, and enable values "1" and "0"
 * belong to the enable field. So the string "1" means saved or enabled depending on which field
 * holds it.
 */
package kd.taxc.tcvvt.common.constant;

/**
 * 组织常量类
 *
 */
public class OrgConstant {

    /**
     * 组织 id
     */
    public static final String ORG_FIELD_ID = "id";
    /**
     * 组织编码
     */
    public static final String ORG_FIELD_NUMBER = "number";
    /**
     * 组织名称
     */
    public static final String ORG_FIELD_NAME = "name";


    /**
     * 组织使用状态
    */
    public static final String ORG_FIELD_STATUS = "status";

    /**
     * 标准库标识
     */
    public static final String ORG_FIELD_SOURCESYS = "sourcesys";


    /**
     * 标准库组织id
     */
    public static final String ORG_FIELD_SOURCEID = "sourceid";


    /**
     * 证照状态
     */
    public static final String LICENSESTATUS = "licensestatus";

    public static final String ORG_FIELD_LONGNUMBER = "longnumber";


    /**
     * 创建时间
     */
    public static final String ORG_FIELD_CREATETIME = "createtime";

    /**
     * 修改时间
     */
    public static final String ORG_FIELD_MODIFYTIME = "modifytime";



    /**
     * 父组织 id
     */
    public static final String ORG_FIELD_PARENT = "parentid";
    /**
     * 父组织名称
     */
    public static final String ORG_FIELD_PARENTNAME = "parentname";
    /**
     * 组织状态 - 已保存
     */
    public static final String ORG_VAL_STATUS_SAVE = "1";
    /**
     * 组织状态 - 生效
     */
    public static final String ORG_VAL_STATUS_ENABLE = "2";
    /**
     * 组织状态 - 失效
     */
    public static final String ORG_VAL_STATUS_DISABLE = "3";

    /**
     * 创建人
     */
    public static final String ORG_FIELD_CREATORID = "creator";
    /**
     * 组织ID
     */
    public static final String ORG_ID = "orgid";

    /**
     * 是否启用
     */
    public static final String ORG_FIELD_ENABLE = "enable";
    /**
     * 启用值
     */
    public static final String ORG_ENABLE_VALUE = "1";

    /**
     * Pairs with ORG_ENABLE_VALUE for the enable field.
     */
    public static final String ORG_DISABLE_VALUE = "0";
    /**
     * Declaration type codes are held as three-digit strings, not numbers.
     */
    public static final String DECLARETYPE_100 = "100";//消费税

    public static final String DECLARETYPE_210 = "210";//企业所得税月(季)申报表（B类）

    public static final String DECLARETYPE_220 = "220";//企业所得税月（季）度预缴纳税申报表(A类)

    public static final String DECLARETYPE_230 = "230";//企业所得税年度纳税申报（A类）

    public static final String DECLARETYPE_311 = "311";//城镇土地使用税

    public static final String DECLARETYPE_312 = "312";//耕地占用税

    /**
     * Two constants with the same value; use the one matching the setting being made.
     */
    public static final String ORG_VIEWTYPE_TAXC = "40";
    public static final String ORG_FUNCTION_TAXC = "40";

    /**
     * Needs the L suffix because the literal is beyond the int range.
     */
    public static final long ORG_VIEWID_TAXC_OLD = 947076820862300160L;

    public static final String ORG_VIEWTYPE_TAXC_OLD = "10_taxc";//旧组织模板

}
