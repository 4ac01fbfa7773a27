/*
 * Supplies the declaration business for the zdsybs template types: it picks a template number from
 * the period start year, and fills selected fetch results from the previous period's return.
 * multipleGetFetch drives the flow: it reads the deadline from the organisation's tax main data,
 * finds the prior return id, reads the amounts for fixed row numbers and writes them into matching
 * RuleFetchDto entries by formulakey. The four static lists and the lelation map are filled once
 * and shared by every call. The lists are read to select rows, and the map turns a returned row
 * number back into a formulakey.
 */
package kd.taxc.tcvvt.business.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvvt.business.abstractbusiness.AbstractDeclareBusiness;
import kd.taxc.tcvvt.business.abstractbusiness.AbstractRuleFetchBusiness;
import kd.taxc.tcvvt.business.api.common.DeclareBusiness;
import kd.taxc.tcvvt.common.constant.TaxConstant;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;

import org.apache.commons.lang3.ObjectUtils;

public class DeclareBusinessImpl extends AbstractDeclareBusiness implements DeclareBusiness {
    /**
     * zzsformulakeys pairs with zzsewbxhs, and formulakeys with ewbxhs. Each row list holds only
     * keys of lelation, so every row they select maps back to one of the formulakeys in the paired
     * list.
     */
    private static List<String> zzsformulakeys = new ArrayList<>(16);

    private static List<String> formulakeys = new ArrayList<>(16);
    
    private static List<String> zzsewbxhs = new ArrayList<>(16);

    private static List<String> ewbxhs = new ArrayList<>(16);


    //上期申报表行次与formulakey的对应关系
    private static Map<String, String> lelation = new HashMap<String, String>(516);

    static {
        lelation.put("40", "tcvvt_tax#33#bnbq");
        lelation.put("59", "tcvvt_tax#52#bnbq");
        lelation.put("74", "tcvvt_tax#72#bnbq");
        zzsformulakeys.add("tcvvt_tax#33#bnbq");
        zzsformulakeys.add("tcvvt_tax#52#bnbq");
        formulakeys.add("tcvvt_tax#72#bnbq");
        zzsewbxhs.add("40");
        zzsewbxhs.add("59");
        ewbxhs.add("74");
    }

    @Override
    public String gettemplatenum(Long orgId, Date skssqq, Date skssqz, String templatetype) {
        String templateNum = "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(skssqq);
        // Only the two zdsybs types set a number, and any other type returns "". The start year
        // picks the suffix: a start year of 2022 gives ZDSYBSYD2020, and 2025 gives ZDSYBSYD2024.
        if ("zdsybs_yd".equalsIgnoreCase(templatetype)) {
            //2024年模板
            if (calendar.get(Calendar.YEAR) >= 2024) {
                templateNum = "ZDSYBSYD2024";
            } else if (calendar.get(Calendar.YEAR) == 2023) {
                templateNum = "ZDSYBSYD2023";
            } else {
                templateNum = "ZDSYBSYD2020";
            }
        }
        if ("zdsybs_jd".equalsIgnoreCase(templatetype)) {
            if (calendar.get(Calendar.YEAR) >= 2024) {
                templateNum = "ZDSYBSJD2024";
            } else if (calendar.get(Calendar.YEAR) == 2023) {
                templateNum = "ZDSYBSJD2023";
            } else {
                templateNum = "ZDSYBSJD2020";
            }
        }
        return templateNum;
    }


    /**
     * Holder class: the JVM creates the single RuleFetchBusinessImpl when this class is first
     * loaded, that is on the first getRuleFetchBusiness call.
     */
    private static class RuleFetchBusinessInner {
        private final static AbstractRuleFetchBusiness ruleFetchBusiness = new RuleFetchBusinessImpl();
    }

    public static AbstractRuleFetchBusiness getRuleFetchBusiness() {
        return RuleFetchBusinessInner.ruleFetchBusiness;
    }

    @Override
    public List<RuleFetchDto> multipleGetFetch(List<RuleFetchDto> resultList, Long orgId, Date skssqq,Date skssqz) {
        TaxResult<List<DynamicObject>> zzs = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(orgId));
        String deadline = "";
        int monthOfDate = DateUtils.getMonthOfDate(skssqq);
        int yearOfDate = DateUtils.getYearOfDate(skssqq);
        String prePeriodSbbid = "";
        // For start years before 2023, or when no tax main data comes back, resultList is returned
        // as it came in.
        if (yearOfDate >= 2023 && !ObjectUtils.isEmpty(zzs) && !ObjectUtils.isEmpty(zzs.getData())) {
            DynamicObjectCollection categoryentryentity = zzs.getData().get(0).getDynamicObjectCollection("categoryentryentity");
            if (!ObjectUtils.isEmpty(categoryentryentity)) {
                // Only the first category entry's deadline is used. Without entries, deadline
                // stays "" and only the second block below can run.
                deadline = zzs.getData().get(0).getDynamicObjectCollection("categoryentryentity").get(0).getString("deadline");
            }
            // Rows 40 and 59 are filled only after month 3 under TAX_DEADLINE_AJSB, or after month
            // 1 under TAX_DEADLINE_AYSB. A start in month 4 passes both tests, while a month 2
            // start under AJSB skips this block but still fills row 74 below.
            if ((TaxConstant.TAX_DEADLINE_AJSB.equalsIgnoreCase(deadline) && monthOfDate > 3) || (TaxConstant.TAX_DEADLINE_AYSB.equalsIgnoreCase(deadline) && monthOfDate > 1)) {
                prePeriodSbbid = QueryPrePirodSbbidByOrgAndDate(orgId, skssqq);
                Map<String, BigDecimal> resultMap = queryPrePirodSbbAmountByFormulakey(prePeriodSbbid, zzsewbxhs);
                setFetchAmount(resultList, resultMap, zzsformulakeys);
            }
            // Runs whatever the deadline is, so row 74 is taken from the prior return for every
            // start month after January.
            if(monthOfDate>1){
                prePeriodSbbid = QueryPrePirodSbbidByOrgAndDate(orgId, skssqq);
                Map<String, BigDecimal> resultMap = queryPrePirodSbbAmountByFormulakey(prePeriodSbbid, ewbxhs);
                setFetchAmount(resultList, resultMap, formulakeys);
            }
        }
        return resultList;
    }

    /**
     * Finds the return whose skssqz falls in the month before skssqq (an April start finds the
     * March or the first-quarter return) and whose type contains "zdsy".
     */
    public static String QueryPrePirodSbbidByOrgAndDate(Long orgId, Date skssqq) {
        skssqq = DateUtils.addMonth(skssqq, -1);
        QFilter orgf = new QFilter("org", "=", orgId);
        QFilter skssqqf = new QFilter("skssqz", ">=", skssqq).and(new QFilter("skssqz", "<", DateUtils.addMonth(skssqq, 1)));
        QFilter templatetypef = new QFilter("type", "like", "%zdsy%");
        DynamicObject dyo = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter[]{orgf, skssqqf, templatetypef});
        if (!ObjectUtils.isEmpty(dyo)) {
            return dyo.getString("id");
        }
        return "";
    }

    public static Map<String, BigDecimal> queryPrePirodSbbAmountByFormulakey(String sbbid,List<String> ewbxhs) {
        Map<String, BigDecimal> resultMap = new HashMap<>();
        QFilter idf = new QFilter("sbbid", "=", sbbid);
        QFilter ewbxhf = new QFilter("ewblxh", "in", ewbxhs);
        DynamicObjectCollection result = QueryServiceHelper.query("tcvvt_tax", "ewblxh,bnbq", new QFilter[]{idf,ewbxhf});
        if (!ObjectUtils.isEmpty(result)) {
            for (DynamicObject dyo : result) {
                String ewbxh = dyo.getString("ewblxh");
                // A null bnbq becomes 0.00, so callers never receive a null amount from this map.
                BigDecimal amount = dyo.getBigDecimal("bnbq")==null?new BigDecimal("0.00"):dyo.getBigDecimal("bnbq");
                // The map is keyed by formulakey, not by row number, so setFetchAmount can match
                // it directly against RuleFetchDto.getFormulakey.
                resultMap.put(lelation.get(ewbxh), amount);
            }
        }
        return resultMap;
    }

    public static void setFetchAmount(List<RuleFetchDto> resultList, Map<String, BigDecimal> resultMap,List<String> formulakeys) {
        for (RuleFetchDto fetchDto : resultList) {
            String formulakey = fetchDto.getFormulakey();
            // DTOs outside the given key list are left untouched. Matching DTOs get the same value
            // as both reporting and fetch amount, or 0.00 when the prior return had no such row or
            // was not found.
            if (formulakeys.contains(formulakey)) {
                fetchDto.setReportingAmount(resultMap.get(formulakey)==null?new BigDecimal("0.00"):resultMap.get(formulakey));
                fetchDto.setFetchamount(resultMap.get(formulakey)==null?new BigDecimal("0.00"):resultMap.get(formulakey));
            }
        }

    }

}
