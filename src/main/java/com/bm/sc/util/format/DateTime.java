package com.bm.sc.util.format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. Patterns are SimpleDateFormat patterns read and written in Indonesian, so
 * "dd MMMM yyyy" gives "17 Agustus 2018".
 *
 * parse(text, pattern) returns a DateTime that remembers its pattern: toString() writes it back
 * in that pattern. Text that does not match the pattern (or null) gives the current time, so
 * callers can hand the result straight to Calendar.setTime.
 */
public class DateTime extends Date {

    private static final Locale LOCALE = new Locale("id", "ID");

    private String pattern;

    public DateTime(long time, String pattern) {
        super(time);
        this.pattern = pattern;
    }

    public static String format(Date date, String pattern) {
        if (date == null) return "";
        return new SimpleDateFormat(pattern, LOCALE).format(date);
    }

    public static DateTime parse(String text, String pattern) {
        Date date = null;
        if (text != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, LOCALE);
                sdf.setLenient(false);
                date = sdf.parse(text.trim());
            } catch (ParseException e) {
                date = null;
            }
        }
        return new DateTime(date == null ? System.currentTimeMillis() : date.getTime(), pattern);
    }

    /**
     * Rewrites text from one pattern to another, e.g. ("2018-08-17", "yyyy-MM-dd", "dd MMMM yyyy")
     * gives "17 Agustus 2018". Text that does not match the source pattern gives "".
     */
    public static String parse(String text, String fromPattern, String toPattern) {
        if (text == null) return "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(fromPattern, LOCALE);
            sdf.setLenient(false);
            return format(sdf.parse(text.trim()), toPattern);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Whole calendar days from a to b: b - a, so (yesterday, now) gives 1 and (now, yesterday)
     * gives -1.
     */
    public static long diffDate(Date a, Date b) {
        Calendar ca = calendarAtMidnight(a);
        Calendar cb = calendarAtMidnight(b);
        // Both sides are at local midnight; adding the zone offsets keeps DST days whole.
        long ma = ca.getTimeInMillis() + ca.get(Calendar.ZONE_OFFSET) + ca.get(Calendar.DST_OFFSET);
        long mb = cb.getTimeInMillis() + cb.get(Calendar.ZONE_OFFSET) + cb.get(Calendar.DST_OFFSET);
        return (mb - ma) / (24L * 60 * 60 * 1000);
    }

    /** Midnight at the start of today. */
    public static Date getLastMidnight() {
        return clearTime(new Date());
    }

    /** The same day at 00:00:00.000. */
    public static Date clearTime(Date date) {
        return calendarAtMidnight(date).getTime();
    }

    public static boolean isToday(Date date) {
        return date != null && diffDate(date, new Date()) == 0;
    }

    /** True when a falls on a day before b's day. */
    public static boolean isBeforeDay(Date a, Date b) {
        return a != null && b != null && diffDate(a, b) > 0;
    }

    private static Calendar calendarAtMidnight(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Override
    public String toString() {
        return pattern == null ? super.toString() : format(this, pattern);
    }
}
