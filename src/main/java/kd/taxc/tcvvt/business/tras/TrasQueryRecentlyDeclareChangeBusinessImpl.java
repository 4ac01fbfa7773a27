/*
 * Finds the newest tax-info record for an organization within the declaration year that contains a
 * given period start date. The lookup combines an org filter, a fixed template-id filter and the
 * date-range filter from getDateRangeQfilterByDate, then keeps only the record with the latest
 * modifytime. A separate helper maps a template number to its id.
 */
package kd.taxc.tcvvt.business.tras;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 查询最近一次的变更记录
 */

public class TrasQueryRecentlyDeclareChangeBusinessImpl {

    /**
     * 根据申报所属期 获取到 最近的一次ID
     * @param orgid
     * @param skssqq
     * @return
     */
    public static String getResentlyDeclareChangeIdByOrgIdAndDate(Long orgid, Date skssqq) {
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter templateFilter = new QFilter("templateid", "=", "1905880263838376960");
        QFilter dateFilter = getDateRangeQfilterByDate(skssqq);
        // Sorting by modifytime descending with a limit of 1 keeps only the most recently modified
        // match.
        DynamicObjectCollection result = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{orgFilter,templateFilter,dateFilter}, "modifytime desc", 1);
        // Returns the string "0" rather than null when nothing matches, so callers must test for
        // "0".
        return ObjectUtils.isEmpty(result) ? "0" : result.get(0).getString("id");
    }

    /**
     * 返回纳税期限起止范围
     * @param skssqq 日期
     * @return
     */
    public static QFilter getDateRangeQfilterByDate(Date skssqq){
        // The range runs from 1 November to 1 October: a date in March 2024 (month 3, at most 10)
        // gives 2023-11-01 to 2024-10-01, and a date in November 2024 gives 2024-11-01 to
        // 2025-10-01.
        int monthOfDate = DateUtils.getMonthOfDate(skssqq);
        int year = DateUtils.getYearOfDate(skssqq);
        QFilter filter;
        //1-10月份 返回上一年的11月1日到本年10月1日
        if (monthOfDate <= 10){
            Calendar calstart = Calendar.getInstance();//获得一个日历
            Calendar calend = Calendar.getInstance();//获得一个日历
            calstart.set(year - 1, 10, 1);//设置年份为上一年,月份为十一月(因为月份是从0开始的),日期为1号
            Date startdate = DateUtils.getFreeDateByYear(calstart.getTime(),"-11-01 00:00:00");//获得日历的时间

            calend.set(year, 9, 1);//设置年份为本年,月份为十月(因为月份是从0开始的),日期为1号
            Date enddate = DateUtils.getFreeDateByYear(calend.getTime(),"-10-01 00:00:00");//获得日历的时间
            // A record qualifies only if its period start is on or after the range start and its
            // period end is on or before the range end, so a period ending after 1 October falls
            // outside.
            filter = new QFilter("skssqq", ">=", startdate).and(new QFilter("skssqz", "<=", enddate));
        } else{ //11-12月份 返回本年11月1日到下一年10月1日
            Calendar calstart = Calendar.getInstance();//获得一个日历
            Calendar calend = Calendar.getInstance();//获得一个日历
            calstart.set(year, 10, 1);//设置年份为本年,月份为十一月(因为月份是从0开始的),日期为1号
            Date startdate = DateUtils.getFreeDateByYear(calstart.getTime(),"-11-01 00:00:00");//获得日历的时间

            calend.set(year + 1, 9, 1);
            Date enddate = DateUtils.getFreeDateByYear(calend.getTime(),"-10-01 00:00:00");//获得日历的时间
            filter = new QFilter("skssqq", ">=", startdate).and(new QFilter("skssqz","<=",enddate));
        }
        return filter;
    }

    /**
     * 根据模板编号查询模板ID
     * @param templatenum
     * @return
     */
    public static String gettemplateidBynumber(String templatenum) {
        QFilter qFilter = new QFilter("number", "=", templatenum);
        DynamicObject result = QueryServiceHelper.queryOne("bdtaxr_template_main", "id", new QFilter[]{qFilter});
        if (!ObjectUtils.isEmpty(result)){
            return result.getString("id");
        }
        // Returns null, not "0", when no template has that number.
        return null;
    }
}
