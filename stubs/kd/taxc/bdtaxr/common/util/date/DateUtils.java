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
}
