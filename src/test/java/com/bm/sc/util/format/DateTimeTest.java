/*
 * Pins down DateTime's formatting, its text-to-text rewriting, its parsing and its day arithmetic.
 * Dates are built in the default time zone, and month and day names are expected in Indonesian.
 */
package com.bm.sc.util.format;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DateTimeTest {

    /**
     * clear() drops the current time's fields and m - 1 turns the 1-based month into Calendar's
     * 0-based one. So date(2018, 8, 17, 9, 5) is 17 August 2018 09:05:00.000.
     */
    private static Date date(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, min, 0);
        return c.getTime();
    }

    @Test
    public void formatsAndRewritesInIndonesian() {
        Date d = date(2018, 8, 17, 9, 5);
        assertEquals("17 Agustus 2018", DateTime.format(d, "dd MMMM yyyy"));
        assertEquals("20180817090500", DateTime.format(d, "yyyyMMddHHmmss"));
        assertEquals("", DateTime.format(null, "dd-MM-yyyy"));

        assertEquals("Jumat, 17 Agustus 2018", DateTime.parse("2018-08-17", "yyyy-MM-dd", "EEEE, dd MMMM yyyy"));
        assertEquals("2018-08-17", DateTime.parse("17-Agustus-2018", "dd-MMMM-yyyy", "yyyy-MM-dd"));
        assertEquals("08/17/2018", DateTime.parse("2018-08-17", "yyyy-MM-dd", "MM/dd/yyyy"));
        // text in another shape gives "" (the screens show an empty line)
        assertEquals("", DateTime.parse("0/0/0", "dd/MMMM/yyyy", "dd MMMM yyyy"));
        assertEquals("", DateTime.parse(null, "yyyy-MM-dd", "dd MMMM yyyy"));
    }

    @Test
    public void parseGivesADateAndTodayForBadText() {
        Date parsed = DateTime.parse("2018-08-17 09:05:00", "yyyy-MM-dd HH:mm:ss");
        assertEquals(date(2018, 8, 17, 9, 5), parsed);
        // Plain java.util.Date does not print in the yyyy-MM-dd HH:mm:ss form, so parse returns a
        // subclass of Date whose toString gives this form.
        assertEquals("2018-08-17 09:05:00", parsed.toString());

        // callers hand the result straight to Calendar.setTime
        assertTrue(DateTime.isToday(DateTime.parse("", "yyyy-MM-dd")));
        // Empty, unparseable or null text gives the current time instead of null, so isToday holds
        // for all three.
        assertTrue(DateTime.isToday(DateTime.parse("31-31-31", "yyyy-MM-dd")));
        assertTrue(DateTime.isToday(DateTime.parse(null, "yyyy-MM-dd")));

        // schedules are ordered by comparing the parsed times
        assertTrue(DateTime.parse("0730", "HHmm").compareTo(DateTime.parse("1915", "HHmm")) < 0);
    }

    @Test
    public void diffDateCountsCalendarDaysFromFirstToSecond() {
        // From 1 January 23:00 to 1 February 01:00 is 30 days and 2 hours, yet the expected result
        // is 31. That shows diffDate counts calendar dates and ignores the time of day.
        Date start = date(2018, 1, 1, 23, 0);
        Date end = date(2018, 2, 1, 1, 0);
        // date ranges: end after start is positive (compared with the 31-day limit)
        assertEquals(31, DateTime.diffDate(start, end));
        assertEquals(-31, DateTime.diffDate(end, start));
        // Two times on 3 March, almost 24 hours apart, still give 0.
        assertEquals(0, DateTime.diffDate(date(2018, 3, 3, 0, 1), date(2018, 3, 3, 23, 59)));

        // promo windows: start <= today <= end
        Date today = DateTime.getLastMidnight();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        Date yesterday = c.getTime();
        c.add(Calendar.DATE, 2);
        Date tomorrow = c.getTime();
        assertTrue(DateTime.diffDate(today, yesterday) <= 0);
        assertTrue(DateTime.diffDate(today, tomorrow) >= 0);

        assertTrue(DateTime.isBeforeDay(yesterday, today));
        // The current moment is later than midnight but on the same date, so it is not before
        // today.
        assertFalse(DateTime.isBeforeDay(new Date(), today));
        assertEquals(today, DateTime.clearTime(new Date()));
    }
}
