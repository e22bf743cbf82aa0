/*
 * Checks TimeResolution against hand-written unit boundaries in a Stockholm calendar. Each row's
 * time is truncated to its unit, and the selection's last time, next and previous are compared
 * with expected times. The static helpers calendar() and t() build the Monday-first calendar and
 * parse fixed-offset times, and TimeSelectionTest imports both. Further tests check that weeks
 * follow the calendar's first day, and that names parse and getHigher/getLower step through the
 * codes in order.
 */
package com.dorvavia.statistics.time;

import static org.junit.Assert.*;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Unit starts in the calendar's time zone, and the resolution names and steps.
 */
public class TimeResolutionTest
{
    /**
     * Stockholm switches between +0100 and +0200, so rows can land on both daylight-saving
     * transitions.
     */
    static final TimeZone STOCKHOLM = TimeZone.getTimeZone("Europe/Stockholm");

    /** A Monday-first calendar in Stockholm. */
    static Calendar calendar()
    {
        Calendar cal = Calendar.getInstance(STOCKHOLM, new Locale("sv", "SE"));
        // Monday is set explicitly rather than taken from the locale, so week rows (code 10)
        // expect Monday starts: 2004-12-31 falls in the week from 2004-12-27. Each call returns a
        // fresh instance, so a test may change it without affecting others.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        return cal;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm", with ":ss.SSS" when given; the offset is +0100 unless given,
     * so a repeated hour is exact.
     */
    static long t(String text) throws ParseException
    {
        // Only the seconds form contains a '.', so "2004-12-31 23:59:59.999" selects the
        // millisecond pattern.
        String pattern = text.indexOf('.') > 0 ? "yyyy-MM-dd HH:mm:ss.SSSZ" : "yyyy-MM-dd HH:mmZ";
        // A '+' means the text carries its own offset, as "02:30+0200" does for the first pass of
        // the repeated hour. Otherwise winter time +0100 is appended, so summer times must give
        // +0200 themselves.
        String offset = text.indexOf('+') > 0 ? "" : "+0100";
        return new SimpleDateFormat(pattern, Locale.ROOT).parse(text + offset).getTime();
    }

    @Test
    public void unitStartsAndNeighboursAcrossYearEndMonthEndAndDaylightSaving() throws Exception
    {
        String year = "2004-12-31 23:59:59.999";
        String newYear = "2005-01-01 00:00";
        String month = "2005-10-31 23:59:59.999";
        String november = "2005-11-01 00:00";
        // code, time, start of its unit, start of the next unit
        Object[][] rows = {
            { 1, year, "2004-12-31 23:59:59.000", newYear },
            { 2, year, "2004-12-31 23:59", newYear },
            { 6, year, "2004-12-31 23:00", newYear },
            { 8, year, "2004-12-31 00:00", newYear },
            { 10, year, "2004-12-27 00:00", "2005-01-03 00:00" },
            { 12, year, "2004-12-01 00:00", newYear },
            { 16, year, "2004-01-01 00:00", newYear },
            { 1, month, "2005-10-31 23:59:59.000", november },
            { 2, month, "2005-10-31 23:59", november },
            { 6, month, "2005-10-31 23:00", november },
            { 8, month, "2005-10-31 00:00", november },
            { 10, month, "2005-10-31 00:00", "2005-11-07 00:00" },
            { 12, month, "2005-10-01 00:00+0200", november },
            { 16, month, "2005-01-01 00:00", "2006-01-01 00:00" },
            // the hour repeated when summer time ends, its first pass; the 25 hour day
            { 6, "2005-10-30 02:30+0200", "2005-10-30 02:00+0200", "2005-10-30 02:00" },
            { 8, "2005-10-30 12:00", "2005-10-30 00:00+0200", "2005-10-31 00:00" },
            // the hour after the skipped one when summer time starts
            { 6, "2005-03-27 03:30+0200", "2005-03-27 03:00+0200", "2005-03-27 04:00+0200" },
        };
        // For each row, the start must equal row[2], and the last time must be one millisecond
        // before the next unit's start. next() must start there, and stepping back must give an
        // equal selection. Example: code 12 at 2005-10-31 23:59:59.999 starts at 2005-10-01
        // 00:00+0200 and ends at 2005-11-01 00:00+0100 minus 1 ms.
        for (Object[] row : rows) {
            TimeResolution res = new TimeResolution((Integer) row[0], calendar());
            TimeSelection sel = res.createSelection(t((String) row[1]));
            long next = t((String) row[3]);
            String msg = res + " " + row[1];
            assertEquals(msg, t((String) row[2]), sel.getStartTime());
            assertEquals(msg, next - 1, sel.getLastTime());
            assertEquals(msg, next, sel.next().getStartTime());
            assertEquals(msg, sel, sel.next().previous());
        }
        // Code 100 spans 0 to Long.MAX_VALUE, and stepping either way gives an equal selection
        // instead of a neighbour.
        TimeSelection forever = new TimeResolution(100, calendar()).createSelection(t(year));
        assertEquals(0L, forever.getStartTime());
        assertEquals(Long.MAX_VALUE, forever.getLastTime());
        assertEquals(forever, forever.next());
        assertEquals(forever, forever.previous());
    }

    @Test
    public void weekStartsOnTheCalendarsFirstDay() throws Exception
    {
        long wednesday = t("2005-01-05 12:00");
        Calendar sundayFirst = calendar();
        sundayFirst.setFirstDayOfWeek(Calendar.SUNDAY);
        // Wednesday 2005-01-05 falls in the week from Monday the 3rd with Monday first, and from
        // Sunday the 2nd with Sunday first.
        assertEquals(t("2005-01-03 00:00"),
            new TimeResolution(10, calendar()).getStartTime(wednesday));
        assertEquals(t("2005-01-02 00:00"),
            new TimeResolution(10, sundayFirst).getStartTime(wednesday));
    }

    @Test
    public void namesParseAndStepsEndOnThemselves()
    {
        assertEquals(8, TimeResolution.parseResolutionName("DAY"));
        // An unknown name throws here, whereas createTimeResolution returns null for it.
        try {
            TimeResolution.parseResolutionName("FORTNIGHT");
            fail("unknown name");
        } catch (IllegalArgumentException expected) {
        }
        assertNull(TimeResolution.createTimeResolution("FORTNIGHT", null));
        int[] codes = { 1, 2, 6, 8, 10, 12, 16, 100 };
        TimeResolution res = TimeResolution.createTimeResolution("SECOND", null);
        // Starting at SECOND, getHigher walks the codes upwards, and getLower of the lowest code
        // stays at 1, hence the Math.max. Each toString parses back to an equal resolution, and
        // getHigher past 100 stays at 100.
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], res.getResolution());
            assertEquals(codes[Math.max(i - 1, 0)], res.getLower().getResolution());
            assertEquals(res, TimeResolution.createTimeResolution(res.toString(), null));
            res = res.getHigher();
        }
        assertEquals(100, res.getResolution());
    }
}
