/*
 * Builds the four column captions of the attached questionnaire table from the declaration period
 * start.
 */
package kd.taxc.tcvvt.business.tras;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcvvt.common.util.DateUtils;

/**
 * 向问卷表格添加表头
 */
public class TrasQuestinareTableNameBusinessImpl implements TrasQuestinareTableNameBusiness{
    /**
     * 向问卷表格添加表头
     */
    @Override
    public Map<String, Object> getTrasQuestionareTableHeadBusiness(String sbbDate) {
        Map<String,String> map = new HashMap<>();
        Date skssqq = DateUtils.stringToDate(sbbDate);//所属期起
        // The forecast month is the month after the period start, rolling to January 1 of the next
        // year for December: 2023-12 gives 2024-01-01, and 2024-03 gives 2024-04.
        Date surveyZbycYear = skssqq ;//预测项目第一年 12月取下一年年初 其他加一月
        int monthOfDateStart = DateUtils.getMonthOfDate(skssqq);
        if (12 == monthOfDateStart){
            surveyZbycYear =  DateUtils.getFirstDateOfYear(DateUtils.addYear(skssqq, 1)) ;
        }else{
            surveyZbycYear = DateUtils.addMonth(surveyZbycYear, 1);
        }
        // Keys follow entity#row#field; the two prior-year captions use the forecast date moved
        // back one year, and each caption has its own pattern.
        map.put("tcvvt_tras_attached#1#tbnyycmc",DateUtils.format(surveyZbycYear,new DateUtils().yyyymmYcChinese()));
        map.put("tcvvt_tras_attached#1#tbsnysjwcmc",DateUtils.format(DateUtils.addYear(surveyZbycYear,-1),new DateUtils().yyyymmSjwcChinese()));
        map.put("tcvvt_tras_attached#1#tbnqnycmc",DateUtils.format(surveyZbycYear,new DateUtils().yyyyQnycChinese()));
        map.put("tcvvt_tras_attached#1#tbsnqnsjmc",DateUtils.format(DateUtils.addYear(surveyZbycYear,-1),new DateUtils().yyyyQnsjChinese()));
        return ServiceResultUtils.returnResultHandler(map);
    }
}
