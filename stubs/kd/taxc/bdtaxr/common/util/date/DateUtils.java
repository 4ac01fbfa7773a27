// Tax base module stand-in: date helpers.
package kd.taxc.bdtaxr.common.util.date;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";

    /** The date as "yyyy-MM-dd"; null for no date. */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new java.text.SimpleDateFormat(pattern).format(date);
    }

    /** A date from "yyyy-MM-dd" (or longer) text; null for blank text. */
    public static Date stringToDate(String text) {
        return text == null || text.trim().isEmpty() ? null : host.Values.toDate(text.trim());
    }

    public static Date addDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The start (00:00:00) of the date's day. */
    public static Date getDayFirst(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static int getYearOfDate(Date date) {
        return cal(date).get(Calendar.YEAR);
    }

    public static int getMonthOfDate(Date date) {
        return cal(date).get(Calendar.MONTH) + 1;
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = cal(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    public static Date addYear(Date date, int years) {
        return addMonth(date, 12 * years);
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = cal(getDayFirst(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getLastDateOfMonth(Date date) {
        return addDay(addMonth(getFirstDateOfMonth(date), 1), -1);
    }

    /** The first day of the date's block of n months (3 a season, 6 a half year, 12 a year). */
    private static Date firstOfBlock(Date date, int months) {
        Date first = getFirstDateOfMonth(date);
        return addMonth(first, -((getMonthOfDate(date) - 1) % months));
    }

    public static Date getFirstDateOfSeason(Date date) {
        return firstOfBlock(date, 3);
    }

    public static Date getLastDateOfSeason(Date date) {
        return getLastDateOfMonth(addMonth(getFirstDateOfSeason(date), 2));
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return firstOfBlock(date, 6);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return getLastDateOfMonth(addMonth(getFirstDateOfHalfYear(date), 5));
    }

    public static Date getFirstDateOfYear(Date date) {
        return firstOfBlock(date, 12);
    }

    public static Date getLastDateOfYear(Date date) {
        return getLastDateOfMonth(addMonth(getFirstDateOfYear(date), 11));
    }

    /** "month", "season", "halfyear" or "year" by the period's length in months; null otherwise. */
    public static String getTaxLimit(Date start, Date end) {
        int months = (getYearOfDate(end) - getYearOfDate(start)) * 12 + getMonthOfDate(end) - getMonthOfDate(start) + 1;
        return months == 1 ? "month" : months == 3 ? "season" : months == 6 ? "halfyear" : months == 12 ? "year" : null;
    }

    /** Whether start..end is one whole period of the kind. */
    public static boolean validDateRange(String taxLimit, Date start, Date end) {
        if (start == null || end == null || !taxLimit.equals(getTaxLimit(start, end))) {
            return false;
        }
        int months = "month".equals(taxLimit) ? 1 : "season".equals(taxLimit) ? 3 : "halfyear".equals(taxLimit) ? 6 : 12;
        return firstOfBlock(start, months).equals(getDayFirst(start)) && getLastDateOfMonth(end).equals(getDayFirst(end));
    }

    /** The period as the user reads it, "2024-04-01至2024-04-30"; "" without dates. */
    public static String getTaxLimitTips(Date start, Date end) {
        return start == null || end == null ? "" : format(start) + "至" + format(end);
    }

    private static Calendar cal(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
