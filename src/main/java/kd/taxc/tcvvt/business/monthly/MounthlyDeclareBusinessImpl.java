/*
 * Monthly declaration business that points the inherited access-config and sharing-plan settings
 * at monthly entities and serves a single monthly rule-fetch business. Its fetch-amount override
 * takes the parent's results, which are in hundred-millions of yuan, and rewrites the self-accrued
 * amount entry in whole yuan.
 */
package kd.taxc.tcvvt.business.monthly;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tcvvt.business.abstractbusiness.AbstractDeclareBusiness;
import kd.taxc.tcvvt.business.abstractbusiness.AbstractRuleFetchBusiness;
import kd.taxc.tcvvt.business.rulefetch.DeclareBusinessImpl;

public class MounthlyDeclareBusinessImpl extends DeclareBusinessImpl {
    private static Log logger = LogFactory.getLog(AbstractDeclareBusiness.class);

    /**
     * Sets fields inherited from DeclareBusinessImpl; the access select list adds the issummury
     * flag ahead of the rule-entry fields.
     */
    public MounthlyDeclareBusinessImpl() {
        accessEntityName = "tcvvt_qh_accessconfig";
        accessSelectFields = "org,accessproject,issummury," + ruleEntryEntitySelectFields;
        sharingplanEntityName = "tcvvt_qhjt_sharingplan";
        sharingplanSelectFields = sharingPlanRule + "," + sharingPlanRule_Accessproject;

    }

    /**
     * Holder class: the rule-fetch instance is created on the first call to getRuleFetchBusiness,
     * and JVM class initialisation makes that happen once.
     */
    private static class RuleFetchBusinessInner {
        private static final AbstractRuleFetchBusiness ruleFetchBusiness = new MounthlyRuleFetchBusinessImpl();
    }

    public static AbstractRuleFetchBusiness getRuleFetchBusiness() {
        return MounthlyDeclareBusinessImpl.RuleFetchBusinessInner.ruleFetchBusiness;
    }

    //自行计提的金额单位是亿元
    @Override
    public Map<String, String> getFetchAmountParamsTask(Long orgId, Date skssqq, Date skssqz,
                                                        String templateType, AbstractRuleFetchBusiness ruleFetchBusiness, Map<String,
            String> formulakeyMap,Map<String, String> formulakeyMapSn,String templateNum) {

        // The caller's two formula key maps are not passed on; the parent receives null for both.
        Map<String, String> map = super.getFetchAmountParamsTask(orgId, skssqq, skssqz, templateType, ruleFetchBusiness, null,null,templateNum);
        //亿元转换为元
        if (null != map.get("tcvvt_monthly_other#1#bq")) {
            // Worked example: "0.0123456789" times 100000000 is 1234567.89; the long cast then
            // drops the fraction, storing "1234567".
            BigDecimal fetchamount = new BigDecimal(map.get("tcvvt_monthly_other#1#bq")).multiply(new BigDecimal(100000000));
            //单位：元，保留为0的位数。
            map.put("tcvvt_monthly_other#1#bq", String.valueOf((long) fetchamount.doubleValue()));
        } else {
            // A missing entry is written as "0", so the key is always present in the returned map.
            map.put("tcvvt_monthly_other#1#bq", "0");
        }
        return map;
    }

}
