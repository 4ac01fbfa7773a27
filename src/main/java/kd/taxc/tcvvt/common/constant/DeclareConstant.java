/*
 * Shared string keys for declaration form parameters, entity and form identifiers, and status
 * codes, plus three getters for localized captions. Keys are matched as exact, case-sensitive
 * strings, so mixed styles such as "taxPayerType", "ParentCache" and "rootPageId" must be used
 * exactly as written. Several constants share one value, and only the field or parameter it is
 * read from tells them apart.
 */
package kd.taxc.tcvvt.common.constant;

import kd.bos.dataentity.resource.ResManager;

public class DeclareConstant {

//	##########申报表模板赋值相关参数##########
	public static final String PARAM_TEMPLATE_ID = "templateid";		//同sbbid
	public static final String PARAM_TEMPLATE_TYPE = "templatetype";	//模板分类
	public static final String PARAM_TCRET_TYPE = "tcrettype";	//申报主表类型
	public static final String PARAM_TAX_PAYER_TYPE = "taxPayerType";
	public static final String PARAM_STATUS_CLASS = "statusclass";
	public static final String PARAM_FOCUS_PAGE = "focuspage";
	public static final String PARAM_TOTAL_STEPS = "totalsteps";

	/**
	 * Same value as CommonConstant.ORG_ID and OrgConstant.ORG_ID, so all three keys address the
	 * same entry.
	 */
	public static final String PARAM_ORG = "orgid";				//组织
	public static final String PARAM_SKSSQQ = "skssqq";			//所属期起
	public static final String PARAM_SKSSQZ = "skssqz";			//所属期止
	public static final String PARAM_TAXLIMIT = "taxlimit";

//  ############公共参数###################
	public static final String PARAM_REFRESH = "refresh";					//是否刷新数据
	public static final String PARAM_READONLY = "readonly";					//是否只读模式
	public static final String PARAM_OPERATION = "operation";				//操作
	public static final String PARAM_SHEETID = "sheetid";					//故事板
	public static final String PARAM_SHEETNAME = "sheetname";				//故事板名
	public static final String PARAM_CHANGED_SAVE = "changedsave";			//申报表编辑页面是否为修改保存
	public static final String PARAM_NEED_WARN = "needwarn";				//增加修改的数据是否需要做校验
	public static final String PARAM_NEED_REMARK = "needremark";			//增加修改的数据是否需要弹出备注框
	public static final String PARAM_PARENT_CACHE = "ParentCache";			//父级缓存key
	/**
	 * Equal to FIELD_SBBID; one is used as a parameter key and the other as a field name, though
	 * both resolve to "sbbid".
	 */
	public static final String PARAM_SBBID = "sbbid";						//申报模板id
	public static final String PARAM_CELLID = "cellid";						//正在写入的单元格id
	public static final String PARAM_REMARK = "remark";						//备注
	public static final String PARAM_PARENT_PAGEID = "rootPageId";			//最上层pageId

	public static final String METHOD_SAVE = "saveClick";

	public static final String ENTITY_MAIN = "tcvat_nsrxx";
	public static final String ENTITY_TEMPLATE = "tctb_template";
	public static final String ENTITY_TEMPLATE_TYPE = "tctb_template_type";
	public static final String ENTITY_HISTORY = "tctb_declare_his";
	public static final String FORM_REMARK = "tctb_declare_remark";
	public static final String FORM_DETAIL = "tctb_declare_detail";
	public static final String FORM_DECLARE = "tctb_declare";
	public static final String FIELD_SBBID = "sbbid";
	public static final String FIELD_CELLID = "cellid";

	/**
	 * 单据状态
	 */
	public static final String BILL_STATUS_TEMP = "A";
	/**
	 * A, B and C follow the order of the names: TEMP, then SUBMIT, then ADUDIT.
	 */
	public static final String BILL_STATUS_SUBMIT = "B";
	public static final String BILL_STATUS_ADUDIT = "C";

	/**
	 * 申报表内部状态
	 */
	// 编辑中
	public static final String DECLARE_STATUS_EDITING = "editing";
	// 已申报
	public static final String DECLARE_STATUS_DECLARED = "declared";
	// 申报中
	public static final String DECLARE_STATUS_DECLARING = "declaring";

	/**
	 * No declare status string equals any pay status string; for example, this is "declarefailed"
	 * while PAY_STATUS_FAILED is "payfailed".
	 */
	public static final String DECLARE_STATUS_FAILED = "declarefailed";

	/**
	 * 申报方式
	 */
	public static final String DECLARE_TYPE_MANUAL = "0";
	/**
	 * Declare type and pay type codes both use "0" and "1", so a code means manual or direct only
	 * relative to the field it came from.
	 */
	public static final String DECLARE_TYPE_DIRECT = "1";

	/**
	 * 缴款方式
	 */
	public static final String PAY_TYPE_MANUAL = "0";
	public static final String PAY_TYPE_DIRECT = "1";

	/**
	 * 缴款状态
	 */
	public static final String PAY_STATUS_UNPAID = "unpaid";
	public static final String PAY_STATUS_PAID = "paid";
	public static final String PAY_STATUS_PAYING = "paying";
	public static final String PAY_STATUS_FAILED = "payfailed";
	public static final String PAY_STATUS_NO = "nopay";

	public static final String PARAM_GROUP_ORG = "grouporgid";
	public static final String PARAM_GROUP = "groupid";
	public static final String PARAM_SUBMITTED_TYPE = "submittedType";
	/**
	 * The value "3" is read under the PARAM_SUBMITTED_TYPE key, not under PARAM_GROUP.
	 */
	public static final String GROUP_SUBMITTED_TYPE_VALUE = "3";

	public static final String ENTITY_TEMPLATE_DYNAMIC = "tctb_template_float";
	public static final String ENTITY_TEMPLATE_FLOAT_SETTING = "tctb_template_floatset";

	public static final String JSMS_EXT_VAL = "jsmsextval";
	public static final String SWSXDM = "swsxdm";
	public static final String DECLARE_PAGE_ID = "declarepageid";
	/**
	 * Auto is "1" and non-auto is "2". DECLARE_DEFAULT_SBLX is also "1" but belongs to a different
	 * parameter.
	 */
	public static final String DECLARE_DATA_TYPE_AUTO = "1";
	public static final String DECLARE_DATA_TYPE_UNAUTO = "2";//非自动数据，指报表明细数据的手动填报，或主表暂存数据变更
	public static final String FORM_DECLARE_EDITING = "tctb_declare_edit";
	public static final String DECLARE_DEFAULT_SBLX = "1";//默认申报类型，纳税申报报文接口参数
	public static final String DECLARE_DEFAULT_SERIALNO = "0";//默认序号
	public static final String CONTENT_TAG = "content_tag";
	public static final String FORMULA_TAG = "formula_tag";
	public static final String DATA_TAG = "data_tag";
	public static final String DYN_ROW_DATA = "dyn_row_data";

	public static final String MAIN_DATA_ID = "maindataid";
	public static final String DECLARE_MONTH = "declaremonth";
	public static final String SAVE_DONE = "saveDone";//保存过
	public static final String DECLARE_REQUEST_DATA = "declareRequestData";

	public static final String BDTAXR_DECLARE = "bdtaxr_declare";
	public static final String BDTAXR_DECLARE_NEW = "bdtaxr_declare_new";

	/**
	 * Returns the text for key DeclareConstant_0 in resource project taxc-tcvvt, with the Chinese
	 * string as the default. It is looked up on each call, so the caption follows the current
	 * language.
	 */
	public static String getDeclaredDatdCn() {
		return ResManager.loadKDString("申报数据", "DeclareConstant_0", "taxc-tcvvt");
	}

	/**
	 * Same lookup as above, with key DeclareConstant_1.
	 */
	public static String getTaxDeclareCn() {
		return ResManager.loadKDString("纳税申报", "DeclareConstant_1", "taxc-tcvvt");
	}

	/**
	 * Same lookup as above, with key DeclareConstant_2.
	 */
	public static String getDeclaredEditingCn() {
		return ResManager.loadKDString("申报表编制", "DeclareConstant_2", "taxc-tcvvt");
	}
}
