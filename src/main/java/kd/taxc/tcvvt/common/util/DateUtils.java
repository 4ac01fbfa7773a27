package kd.taxc.tcvvt.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Date helpers for the tcvvt plug-ins. Period dates (the declaration period and the year) are
 * plain days, so the helpers that return a day boundary clear the time to 00:00:00.000. Every
 * helper that returns a Date or a String gives null for a null date.
 */
public class DateUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String TAX_LIMIT_MONTH = "month";

    private static final String TAX_LIMIT_SEASON = "season";

    private static final String TAX_LIMIT_HALF_YEAR = "halfyear";

    private static final String TAX_LIMIT_YEAR = "year";

    /**
     * Pattern for a year and month in Chinese, "yyyy\u5e74MM\u6708" (nian, yue): 2024-05-01 gives
     * 2024 nian 05 yue.
     */
    public static String yyyymmChinese() {
        return "yyyy\u5e74MM\u6708";
    }

    /**
     * Header pattern for a month's forecast (yuce): year nian, month yue, then "yuce".
     */
    public static String yyyymmYcChinese() {
        return "yyyy\u5e74MM\u6708\u9884\u6d4b";
    }

    /**
     * Header pattern for a month's actual result (shiji wancheng): year nian, month yue, then
     * "shiji wancheng".
     */
    public static String yyyymmSjwcChinese() {
        return "yyyy\u5e74MM\u6708\u5b9e\u9645\u5b8c\u6210";
    }

    /**
     * Header pattern for a whole-year forecast (quannian yuce): year nian, then "quannian yuce".
     */
    public static String yyyyQnycChinese() {
        return "yyyy\u5e74\u5168\u5e74\u9884\u6d4b";
    }

    /**
     * Header pattern for a whole-year actual result (quannian shiji): year nian, then "quannian
     * shiji".
     */
    public static String yyyyQnsjChinese() {
        return "yyyy\u5e74\u5168\u5e74\u5b9e\u9645";
    }

    /**
     * Parses a day such as "2024-05-01". Text with a time part, such as "2024-05-01 13:30:00",
     * keeps its time. Blank or unparseable text gives null.
     */
    public static Date stringToDate(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        String text = dateStr.trim();
        if (text.indexOf(':') > 0) {
            Date dateTime = stringToDate(text, DATE_TIME_PATTERN);
            if (dateTime != null) {
                return dateTime;
            }
        }
        return stringToDate(text, DATE_PATTERN);
    }

    /**
     * Parses the text with the given pattern, e.g. "2023" with "yyyy" gives 2023-01-01 and
     * "20991231" with "yyyyMMdd" gives 2099-12-31. Only the leading part has to match, so
     * "2024-05-01 13:30:00" with "yyyy-MM-dd" gives 2024-05-01. Field values out of range (month 13,
     * February 30) are rejected. Blank or unparseable text gives null; a blank pattern means
     * "yyyy-MM-dd".
     */
    public static Date stringToDate(String dateStr, String pattern) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(StringUtils.isBlank(pattern) ? DATE_PATTERN : pattern);
        dateFormat.setLenient(false);
        try {
            return dateFormat.parse(dateStr.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Formats the date as "yyyy-MM-dd". A null date gives null.
     */
    public static String format(Date date) {
        return format(date, DATE_PATTERN);
    }

    /**
     * Formats the date with the given pattern, e.g. "yyyy" gives "2024". A null date gives null; a
     * blank pattern means "yyyy-MM-dd".
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(StringUtils.isBlank(pattern) ? DATE_PATTERN : pattern).format(date);
    }

    /**
     * The year of the date, e.g. 2024. The date must not be null.
     */
    public static int getYearOfDate(Date date) {
        return toCalendar(date).get(Calendar.YEAR);
    }

    /**
     * The month of the date, from 1 (January) to 12. The date must not be null.
     */
    public static int getMonthOfDate(Date date) {
        return toCalendar(date).get(Calendar.MONTH) + 1;
    }

    /**
     * Whole calendar months from start to end, counted by year and month only: 2024-01-15 to
     * 2024-12-01 gives 11, and end before start gives a negative number. Either date null gives 0.
     */
    public static int getMonthDiff(Date end, Date start) {
        if (end == null || start == null) {
            return 0;
        }
        Calendar endCal = toCalendar(end);
        Calendar startCal = toCalendar(start);
        int years = endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR);
        return years * 12 + endCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH);
    }

    /**
     * Adds days (negative to go back), keeping the time of day.
     */
    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * Adds months (negative to go back), keeping the time of day. A day missing from the target
     * month falls back to its last day, e.g. 2024-03-31 minus one month gives 2024-02-29.
     */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /**
     * Adds years (negative to go back), keeping the time of day. February 29 falls back to
     * February 28 in a common year.
     */
    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * The start of the date's day, 00:00:00.000.
     */
    public static Date getDayFirst(Date date) {
        if (date == null) {
            return null;
        }
        return startOfDay(toCalendar(date)).getTime();
    }

    /**
     * The last second of the date's day, 23:59:59 (milliseconds 0, like stored date-times).
     */
    public static Date getDayLast(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = startOfDay(toCalendar(date));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }

    /**
     * The first day of the date's month, e.g. 2024-05-17 gives 2024-05-01 00:00:00.
     */
    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = startOfDay(toCalendar(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * The first day of the date's month formatted with the pattern, e.g. "yyyy" gives "2024" and
     * "yyyy-MM-dd" gives "2024-05-01". A null date gives null.
     */
    public static String getFirstDateOfMonthStr(Date date, String pattern) {
        return format(getFirstDateOfMonth(date), pattern);
    }

    /**
     * The last day of the date's month, e.g. 2024-02-10 gives 2024-02-29 00:00:00.
     */
    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = startOfDay(toCalendar(date));
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /**
     * The last day of the date's month as a day (00:00:00), for validity filters such as
     * "effectdate <= it <= invaliddate", where date-only bounds on that day still count. Gives the
     * same day as getLastDateOfMonth.
     */
    public static Date getLastDateOfMonth1(Date date) {
        return getLastDateOfMonth(date);
    }

    /**
     * The first day of the date's quarter, e.g. 2024-05-17 gives 2024-04-01 00:00:00.
     */
    public static Date getFirstDateOfSeason(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = startOfDay(toCalendar(date));
        int firstMonth = calendar.get(Calendar.MONTH) / 3 * 3;
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, firstMonth);
        return calendar.getTime();
    }

    /**
     * The last day of the date's quarter, e.g. 2024-05-17 gives 2024-06-30 00:00:00.
     */
    public static Date getLastDateOfSeason(Date date) {
        if (date == null) {
            return null;
        }
        return getLastDateOfMonth(addMonth(getFirstDateOfSeason(date), 2));
    }

    /**
     * The first day of the date's year, e.g. 2024-05-17 gives 2024-01-01 00:00:00.
     */
    public static Date getFirstDateOfYear(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = startOfDay(toCalendar(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        return calendar.getTime();
    }

    /**
     * The last day of the date's year, e.g. 2024-05-17 gives 2024-12-31 00:00:00.
     */
    public static Date getLastDateOfYear(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = startOfDay(toCalendar(date));
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        return calendar.getTime();
    }

    /**
     * The date's year joined with a month-day suffix, e.g. a 2023 date with "-11-01 00:00:00"
     * gives 2023-11-01 00:00:00, and with "-10-01" gives 2023-10-01. A null date or a suffix that
     * does not make a valid date gives null.
     */
    public static Date getFreeDateByYear(Date date, String monthDaySuffix) {
        if (date == null) {
            return null;
        }
        String suffix = monthDaySuffix == null ? "" : monthDaySuffix;
        return stringToDate(String.format("%04d", getYearOfDate(date)) + suffix);
    }

    /**
     * The period just before start..end, of the same number of months: a month gives the previous
     * month, a quarter the previous quarter, and 2024-01-01..2024-12-31 gives
     * 2023-01-01..2023-12-31. Returns [start, end], first day of the first month to last day of the
     * last month; with a null date both elements are null.
     */
    public static List<Date> getPreDate(Date start, Date end) {
        List<Date> result = new ArrayList<>(2);
        if (start == null || end == null) {
            result.add(null);
            result.add(null);
            return result;
        }
        int months = getMonthDiff(end, start) + 1;
        result.add(getFirstDateOfMonth(addMonth(start, -months)));
        result.add(getLastDateOfMonth(addMonth(end, -months)));
        return result;
    }

    /**
     * Whether start..end is exactly one whole period of the type: "month", "season" (a calendar
     * quarter), "halfyear" or "year". Days are compared, times ignored; for example
     * 2024-04-01..2024-06-30 is a season but not a month. Unknown types and null dates give false.
     */
    public static boolean validDateRange(String type, Date start, Date end) {
        if (start == null || end == null || type == null) {
            return false;
        }
        Date first;
        Date last;
        switch (type) {
            case TAX_LIMIT_MONTH:
                first = getFirstDateOfMonth(start);
                last = getLastDateOfMonth(start);
                break;
            case TAX_LIMIT_SEASON:
                first = getFirstDateOfSeason(start);
                last = getLastDateOfSeason(start);
                break;
            case TAX_LIMIT_HALF_YEAR:
                first = getMonthOfDate(start) <= 6 ? getFirstDateOfYear(start) : addMonth(getFirstDateOfYear(start), 6);
                last = getLastDateOfMonth(addMonth(first, 5));
                break;
            case TAX_LIMIT_YEAR:
                first = getFirstDateOfYear(start);
                last = getLastDateOfYear(start);
                break;
            default:
                return false;
        }
        return first.equals(getDayFirst(start)) && last.equals(getDayFirst(end));
    }

    /**
     * The tax period type (nashui qixian) of start..end by its length in months: 1 gives "month", 3
     * "season", 6 "halfyear" and 12 "year". Any other length, or a null date, gives null.
     */
    public static String getTaxLimit(Date start, Date end) {
        if (start == null || end == null) {
            return null;
        }
        switch (getMonthDiff(end, start) + 1) {
            case 1:
                return TAX_LIMIT_MONTH;
            case 3:
                return TAX_LIMIT_SEASON;
            case 6:
                return TAX_LIMIT_HALF_YEAR;
            case 12:
                return TAX_LIMIT_YEAR;
            default:
                return null;
        }
    }

    /**
     * Whether start..end is a year-long period (twelve months, e.g. 2024-01-01..2024-12-31), the
     * kind declared in an annual report.
     */
    public static boolean isYearReport(Date start, Date end) {
        return TAX_LIMIT_YEAR.equals(getTaxLimit(start, end));
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = toCalendar(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static Calendar startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
