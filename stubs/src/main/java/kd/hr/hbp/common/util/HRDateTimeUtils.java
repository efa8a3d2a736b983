// Stand-in for the host platform: date helpers; dayAfter/dayBefore compare whole days.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class HRDateTimeUtils {

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date addDay(Date date, long days) {
        return date == null ? null : new Date(date.getTime() + days * 24L * 3600_000L);
    }

    public static Date addHour(Date date, int hours) {
        return date == null ? null : new Date(date.getTime() + hours * 3600_000L);
    }

    /** The same day at 00:00. */
    public static Date dateFormatDate(Date date) {
        return date == null ? null : Date.from(day(date).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** True when a falls on a later day than b (false when either is null). */
    public static boolean dayAfter(Date a, Date b) {
        return a != null && b != null && day(a).isAfter(day(b));
    }

    /** True when a falls on an earlier day than b (false when either is null). */
    public static boolean dayBefore(Date a, Date b) {
        return a != null && b != null && day(a).isBefore(day(b));
    }

    private static LocalDate day(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
