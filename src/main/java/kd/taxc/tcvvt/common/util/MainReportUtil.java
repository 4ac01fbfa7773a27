/*
 * Helper methods for tax reports that look up the reporting record, the main message record,
 * templates and organisation settings. Several methods first resolve the organisation's template
 * for a period through TcvvtTemplateUtils. They then use the template's type number and id as
 * query keys, and these are null when no template exists. Organisation ids arrive as strings and
 * many methods pass them to Long.parseLong. Dates arrive as strings and are parsed before
 * querying. allRequiredFieldValidator throws a KDBizException instead of returning a flag.
 */
package kd.taxc.tcvvt.common.util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvvt.common.util.table.YbnsrService;

import org.apache.commons.lang3.ObjectUtils;

public class MainReportUtil {

    /**
     * Entity that holds each organisation's tax subject data; getReportTypeByOrgId and
     * allRequiredFieldValidator query it.
     */
    private static final String TCTB_TAX_MAIN = "tctb_tax_main";

    /**
     * Entity read by getTcvvtMessage.
     */
    public static final String TCVVT_MESSAGE = "tcvvt_message";

    /**
     * 是否是导入模式
     *
     * @param orgId
     * @param startdateStr
     * @param enddateStr
     * @return
     */
    public static boolean isImport(String orgId, String startdateStr, String enddateStr) {
        // A missing organisation id or either missing date means "not import" without any query.
        if (StringUtil.isEmpty(orgId) ||
                StringUtil.isEmpty(startdateStr) ||
                StringUtil.isEmpty(enddateStr)) {
            return false;
        }
        boolean isImport = false;
        // queryNsrxx also returns null for blank input or when no record matches, and both cases
        // give false.
        DynamicObject queryNsrxx = queryNsrxx(orgId, startdateStr, enddateStr);
        if (queryNsrxx == null) {
            return isImport;
        }
        // Only a datatype of "2" (case-insensitive) counts as import mode; any other value,
        // including null, leaves the result false.
        if ("2".equalsIgnoreCase(queryNsrxx.getString("datatype"))) {
            isImport = true;
        }
        return isImport;
    }

    public static DynamicObject queryNsrxx(String orgId, String startdate, String enddate) {
        // Blank input returns null before any template lookup or query runs.
        if (StringUtils.isBlank(orgId) ||
                StringUtils.isBlank(startdate) ||
                StringUtils.isBlank(enddate)) {
            return null;
        }
        DynamicObject template = getTemplateType(orgId, startdate, enddate);

        Map<String, Object> extendParams = new HashMap<>(2);
        // With no template, both the type and the templateid parameter are null, and the query
        // runs with those null keys.
        String type = ObjectUtils.isNotEmpty(template) ? template.getString("type.number") : null;
        extendParams.put("templateid", ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);


        // The record lookup itself is done by YbnsrService; this method only builds its arguments.
        return YbnsrService.queryYbnsr(orgId, type,  startdate, enddate, extendParams);
    }

    public static DynamicObject getTemplateType(String orgid, String sksqq, String sksqz){
        // Both dates must be in yyyy-MM-dd form, for example "2023-01-01".
        Date start =  DateUtils.stringToDate(sksqq, "yyyy-MM-dd");
        Date end = DateUtils.stringToDate(sksqz, "yyyy-MM-dd");
        return TcvvtTemplateUtils.getTemplateType(orgid,start,end);
    }


    /**
     * 获取主表信息
     *
     * @return 主表数据
     */
    public static DynamicObject getTcvvtMessage(String orgid, String sksqq, String sksqz) {
        Date start =  DateUtils.stringToDate(sksqq, "yyyy-MM-dd");
        Date end = DateUtils.stringToDate(sksqz, "yyyy-MM-dd");
        // Long.parseLong throws NumberFormatException for a non-numeric organisation id; the start
        // and end filters need exact date equality.
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgid));
        QFilter startFilter = new QFilter("startdate", "=", start);
        QFilter endFilter = new QFilter("enddate", "=", end);
        // Here the template lookup uses DateUtils.stringToDate without an explicit pattern, unlike
        // getTemplateType.
        DynamicObject template = TcvvtTemplateUtils.getTemplateType(orgid, DateUtils.stringToDate(sksqq), DateUtils.stringToDate(sksqz));
        // The type and templateid filters compare against null when no template is found.
        QFilter nsrtypeQ = new QFilter("type", "=", ObjectUtils.isNotEmpty(template) ? template.getString("type.number") : null);
        QFilter templateidQ = new QFilter("templateid", "=", ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);
        // loadSingle returns one record that matches all five filters, loaded with only the listed
        // fields, including the entry's selectid.
        return BusinessDataServiceHelper
                .loadSingle(TCVVT_MESSAGE,
                        "id,status,orgid,startdate,enddate,reporttype,accountingstandards,newrule,registeraddress,declaretype,entryentity.selectid",
                        new QFilter[]{orgFilter, startFilter, endFilter, nsrtypeQ, templateidQ});
    }

    /**
     * 获取sbbId，如果为空新生成sbbId
     *
     * @param entityName
     * @return
     */
    public static Long generateSBBId(String entityName) {

        // genLongIds asks for a single new id for the entity, and element 0 is that id.
        if (StringUtils.isNotBlank(entityName)) {
            return DBServiceHelper.genLongIds(entityName, 1)[0];
        }

        // A null or blank entity name falls back to ids for the "tcvat_nsrxx" entity.
        return DBServiceHelper.genLongIds("tcvat_nsrxx", 1)[0];
    }

    /**
     * 判断是否开启财务报表
     * @param orgId
     * @return
     */
    public static boolean isOpenTaxMainFinancial(String orgId) {
        boolean isOpen = false;

        if (StringUtil.isBlank(orgId)) {
            return isOpen;
        }
        // A blank organisation id, a missing category record or a false "enable" flag all give
        // false.
        DynamicObject dynamicObject = TcvvtCategoryInfoBusinessImpl.querycwbbCategoryInfoByOrgId(orgId);
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return isOpen;

        }
        if (dynamicObject.getBoolean("enable")) {
            isOpen = true;
        }
        return isOpen;
    }

    /**
     * 根据组织ID获取组织是否是零申报
     * @param orgId
     * @return
     */
    public static boolean isZeroDeclareOrg(String orgId) {
        boolean isZeroDeclareOrg = false;
        // The app parameter is cast to Boolean, so a non-Boolean value would throw
        // ClassCastException; a null value yields false below.
        Boolean zeroDeclare = (Boolean) SystemParamUtil.getAppParameter("tcvvt", "zerodeclare", Long.parseLong(orgId));
        // The explicit null check avoids unboxing null into a NullPointerException.
        if(ObjectUtils.isNotEmpty(zeroDeclare) && zeroDeclare) {
            isZeroDeclareOrg = true;
        }
        return isZeroDeclareOrg;
    }

    /**
     * 批量获取组织是否零申报
     * @param orgIds
     * @return
     */
    public static Map<Long, Object> queryZeroDeclareOrgs(List<Long> orgIds) {
        // Returns the raw parameter values keyed by organisation id, without converting them to
        // booleans as isZeroDeclareOrg does.
        return SystemParamUtil.getAppParameterBatch("tcvvt", "zerodeclare", orgIds);
    }

    /**
     * 判断是否是零申报组织
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static boolean isZeroDeclareOrg(String orgId, Date skssqq, Date skssqz) {
        // The template rule takes priority: if the template's conditionjson mentions zero
        // declaration, the organisation parameter is not consulted.
        DynamicObject template = TcvvtTemplateUtils.getTemplateType(orgId, skssqq, skssqz);
        if (ObjectUtils.isNotEmpty(template)) {
            String conditionjson = template.getString("conditionjson");
            // This is a plain substring test, so "zerodeclare" anywhere in the JSON text, in a key
            // or in a value, counts.
            if (StringUtil.isNotEmpty(conditionjson) && conditionjson.contains("zerodeclare")) {
                return true;
            }
        }

        // Without a matching template, the answer falls back to the organisation-level
        // "zerodeclare" parameter.
        return isZeroDeclareOrg(orgId);
    }

    /**
     * 根据组织获取报表类型（企业所得税申报期限），默认ajsb
     * @param orgId
     * @return
     */
    public static String getReportTypeByOrgId(String orgId) {
        String reportType = null;

        // Only the enterprise-income-tax category row ("qysds") of the tax subject is considered.
        QFilter orgIdFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter taxtypeFilter = new QFilter("categoryentryentity.taxtype", "=", "qysds");
        // queryOne gives one row or null; with no row, or an empty deadline, the default below
        // applies.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCTB_TAX_MAIN, "categoryentryentity.deadline", new QFilter[]{orgIdFilter, taxtypeFilter});

        if (dynamicObject != null) {
            reportType = dynamicObject.getString("categoryentryentity.deadline");
        }
        // For example, a missing record or a blank deadline both return "ajsb".
        if (StringUtil.isEmpty(reportType)) {
            reportType = "ajsb";
        }

        return reportType;
    }

    public static void allRequiredFieldValidator(String orgId) {
        // A blank organisation id skips validation silently, and so does an organisation with no
        // Chinese-taxation tax subject record.
        if (StringUtils.isNotBlank(orgId)) {
            QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
            QFilter taxationsysQ = new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId());
            // The query is limited to the CHN taxation system, so records for other systems are
            // never validated here.
            DynamicObject dTctb = QueryServiceHelper.queryOne(TCTB_TAX_MAIN, "maincompany,taxoffice,accountingstandards,registertype,registertime,registeraddress,actualaddress,codeandname", new QFilter[]{orgFilter, taxationsysQ});
            if (dTctb != null) {
                String orgname = dTctb.getString("maincompany");
                String taxoffice = dTctb.getString("taxoffice");
                String registertype = dTctb.getString("registertype");
                String registertime = dTctb.getString("registertime");
                String registeraddress = dTctb.getString("registeraddress");
                String codeandname = dTctb.getString("codeandname");
                // “实际经营地址”必填验证
                String actualaddress = dTctb.getString("actualaddress");
                // Reference-like fields count as missing when they equal "0"; the text fields count
                // as missing when empty.
                String accountingstandards = dTctb.getString("accountingstandards");
                if (StringUtils.isEmpty(registeraddress)
                        || "0".equalsIgnoreCase(accountingstandards)  || "0".equalsIgnoreCase(taxoffice) || "0".equalsIgnoreCase(registertype) ||
                        StringUtils.isEmpty(registertime) || "0".equalsIgnoreCase(codeandname) ||
                        StringUtils.isEmpty(actualaddress)) {
                    // The message names the organisation through its "maincompany" value, and the
                    // exception stops the calling operation.
                    ErrorCode errorCode = new ErrorCode("allRequiredField",
                            String.format(ResManager.loadKDString("“%1$s”组织的纳税主体信息维护不完整，请先完善纳税主体信息。", "MainReportUtil_0", "taxc-tcvvt"), orgname));
                    throw new KDBizException(errorCode);
                }
            }
        }


    }
}
