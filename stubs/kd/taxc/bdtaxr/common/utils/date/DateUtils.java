// Tax base module stand-in: date helpers of the rule engine.
package kd.taxc.bdtaxr.common.utils.date;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static Date addMonth(Date date, int months) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.addMonth(date, months);
    }

    /** The date moved by years, months and days. */
    public static Date addTime(Date date, int years, int months, int days) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.addDay(addMonth(date, 12 * years + months), days);
    }

    public static Date getDayFirst(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getDayFirst(date);
    }

    public static Date getDayLast(Date date) {
        return new Date(kd.taxc.bdtaxr.common.util.date.DateUtils.addDay(getDayFirst(date), 1).getTime() - 1000L);
    }

    public static Date getFirstDateOfMonth(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfMonth(date);
    }

    public static Date getLastDateOfMonth(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfMonth(date);
    }

    public static Date getLastDateOfYear(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfYear(date);
    }

    /** The months start..end touches, e.g. 3 for January to March. */
    public static int getMonthSpan(Date start, Date end) {
        Calendar s = Calendar.getInstance();
        s.setTime(start);
        Calendar e = Calendar.getInstance();
        e.setTime(end);
        return (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH) + 1;
    }

    public static boolean isSameDay(Date a, Date b) {
        return getDayFirst(a).equals(getDayFirst(b));
    }
}
