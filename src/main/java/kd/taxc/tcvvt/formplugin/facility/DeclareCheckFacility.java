package kd.taxc.tcvvt.formplugin.facility;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.MainReportUtil;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.TcvvtTemplateUtils;

/**
 * 申报前校验
 */
public class DeclareCheckFacility {

    /**
     * The declare period type of a tax limit: month "aysb", season "ajsb", year "ansb"; otherwise null.
     */
    public static String getReportType(String taxLimit) {
        if ("month".equals(taxLimit)) {
            return "aysb";
        } else if ("season".equals(taxLimit)) {
            return "ajsb";
        } else if ("year".equals(taxLimit)) {
            return "ansb";
        }
        return null;
    }

    /**
     * Checks the workbench's filters before a declaration is worked on: an org, its tax authority,
     * both dates, and a period that is one whole month, season or year as the report type says. A
     * failed check throws with its message; the org's taxpayer record must also be complete.
     */
    public static void checkOrgAndDate(String declareType, String orgId, Long taxAuthority, String reportType,
            Date startDate, Date endDate, IFormView view) {
        if (StringUtil.isBlank(orgId)) {
            throw new KDBizException(ResManager.loadKDString("请先选择“税务组织”。", "DeclareCheckFacility_0", "taxc-tcvvt"));
        }
        if (taxAuthority == null || taxAuthority == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先在纳税主体信息中维护“主管税务机关”。", "DeclareCheckFacility_1", "taxc-tcvvt"));
        }
        if (startDate == null || endDate == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“日期”。", "DeclareCheckFacility_2", "taxc-tcvvt"));
        }
        String taxLimit = "aysb".equals(reportType) ? "month" : "ajsb".equals(reportType) ? "season" : "ansb".equals(reportType) ? "year" : null;
        if (!DateUtils.validDateRange(taxLimit, startDate, endDate)) {
            throw new KDBizException(ResManager.loadKDString("请选择完整的月度、季度或年度税期。", "DeclareCheckFacility_3", "taxc-tcvvt"));
        }
        MainReportUtil.allRequiredFieldValidator(orgId);
    }

    /**
     * Adds why an operation cannot run on the declaration: submit needs billstatus "A", cancel
     * submit and audit need "B", unaudit needs "C".
     */
    public static void setErrorMsgListWhenNSRXXOpt(List<String> msgList, String operateKey, DynamicObject nsrxx) {
        String billStatus = nsrxx == null ? null : nsrxx.getString("billstatus");
        if ("submit".equals(operateKey) && !"A".equals(billStatus)) {
            msgList.add(ResManager.loadKDString("只有暂存状态的申报表才能提交。", "DeclareCheckFacility_4", "taxc-tcvvt"));
        } else if (("cancel_submit".equals(operateKey) || "audit".equals(operateKey)) && !"B".equals(billStatus)) {
            msgList.add(ResManager.loadKDString("只有已提交状态的申报表才能撤销提交或审核。", "DeclareCheckFacility_5", "taxc-tcvvt"));
        } else if ("unaudit".equals(operateKey) && !"C".equals(billStatus)) {
            msgList.add(ResManager.loadKDString("只有已审核状态的申报表才能反审核。", "DeclareCheckFacility_6", "taxc-tcvvt"));
        }
    }

    public static DynamicObject getTemplateType(String orgId, Date startDate, Date endDate) {
        return TcvvtTemplateUtils.getTemplateType(orgId, startDate, endDate);
    }
}
