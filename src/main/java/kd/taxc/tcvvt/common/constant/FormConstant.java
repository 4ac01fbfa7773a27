/*
 * Identifiers of forms and entities for organization, organization group and invoice type base
 * data. As interface fields they are implicitly public static final.
 */
package kd.taxc.tcvvt.common.constant;

/**
 * 基础信息单据标识常量
 */
public interface FormConstant {


    /**
     * 自定义组织
     */
    String FORM_ORG = "tctb_org_entity";
    /**
     * 组织导入功能
     */
    String FORM_ORG_IMPORT = "tctb_org_import";


    /**
     * 组织组功能
     */
    String FORM_ORG_GROUP = "tctb_org_group_latest";


    /**
     * 组织组分录
     */
    String FORM_ORG_GROUP_ENTRY = "orgrow";

    String TCTB_ORG_VIEW = "tctb_org_default_view";

    /**
     * Kept separate from the FORM_ORG entity identifier.
     */
    String BOS_ORG = "bos_org";

    /**
     * 发票类型
     */
    String BD_INVOICETYPE = "bd_invoicetype";

}
