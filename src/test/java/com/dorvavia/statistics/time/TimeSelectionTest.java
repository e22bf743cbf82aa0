/*
 * Checks TimeSelection objects made by TimeResolution: up-to selections that end before a given
 * time, iteration over the lower units they cover, ordering and equality, and the
 * underscore-separated text form and the binary form. The calendar() and t() helpers come from
 * TimeResolutionTest, so every time is in Stockholm with an explicit offset.
 */
package com.dorvavia.statistics.time;

import static com.dorvavia.statistics.time.TimeResolutionTest.calendar;
import static com.dorvavia.statistics.time.TimeResolutionTest.t;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Up-to selections, covered units, the order, and the text and binary forms of TimeSelection.
 */
public class TimeSelectionTest
{
    private final TimeResolution hour = new TimeResolution(6, calendar());
    private final TimeResolution day = new TimeResolution(8, calendar());

    @Test
    public void upToSelectionEndsAtItsUpToTimeAndCoversLowerUnitsUpToIt() throws Exception
    {
        long three = t("2005-01-05 03:00");
        // The up-to selection starts at the day's start but ends at 03:00, so its last time is
        // 02:59:59.999.
        TimeSelection upTo = day.createUpToSelection(three);
        assertEquals(t("2005-01-05 00:00"), upTo.getStartTime());
        assertEquals(three, upTo.getUpToTime());
        assertEquals(three - 1, upTo.getLastTime());

        // Only the hours wholly before the up-to time are covered: 00, 01 and 02. An up-to time
        // equal to the start covers nothing.
        TimeSelectionIterator covered = upTo.getCoveredTimeSelectionIterator(hour);
        assertEquals(hour.createSelection(t("2005-01-05 00:30")), covered.nextTimeSelection());
        assertEquals(hour.createSelection(t("2005-01-05 01:30")), covered.next());
        assertEquals(hour.createSelection(t("2005-01-05 02:30")), covered.next());
        assertFalse(covered.hasNext());
        assertFalse(day.createUpToSelection(upTo.getStartTime())
            .getCoveredTimeSelectionIterator(hour).hasNext());

        // A whole day when summer time ends has 25 hours.
        int hours = 0;
        // Counted through a plain Iterator, the day on which clocks go back yields 25 hour units.
        for (Iterator i = day.createSelection(t("2005-10-30 12:00"))
            .getCoveredTimeSelectionIterator(hour); i.hasNext(); i.next()) {
            hours++;
        }
        assertEquals(25, hours);
    }

    @Test
    public void orderIsStartThenCodeThenUpTo() throws Exception
    {
        long midnight = t("2005-01-05 00:00");
        // Selections sort by start, then by code, so an hour (6) comes before a day (8) from the
        // same midnight. Last comes up-to time, with the whole day (up-to -1, as in the text form)
        // before the up-to selections, in ascending up-to order.
        TimeSelection[] sorted = {
            hour.createSelection(midnight - 1),
            hour.createSelection(midnight),
            day.createSelection(midnight),
            day.createUpToSelection(midnight + 1),
            day.createUpToSelection(midnight + 2),
        };
        TimeSelection[] shuffled = { sorted[3], sorted[2], sorted[4], sorted[0], sorted[1] };
        Arrays.sort(shuffled);
        assertEquals(Arrays.toString(sorted), Arrays.toString(shuffled));
        // Any time within the day gives an equal selection with an equal hash.
        TimeSelection again = day.createSelection(midnight + 5);
        assertEquals(sorted[2], again);
        assertEquals(sorted[2].hashCode(), again.hashCode());
    }

    @Test
    public void textFormRoundTripsInTheCalendarsZoneAndRejectsJunk() throws Exception
    {
        Calendar cal = calendar();
        TimeSelection sel = day.createSelection(t("2005-01-05 13:45:01.000"));
        // The text holds the name, the code, the up-to time (-1 for a whole unit), and the start's
        // date and time in the calendar's zone. createTimeSelection drops a suffix after a dot
        // such as ".bin", and with a UTC calendar the same digits mean UTC midnight.
        assertEquals("DAY_8_-1_20050105_0000_C", sel.toString());
        assertEquals(sel.toString(), sel.toString(1));
        assertEquals(sel, TimeSelection.createTimeSelection("DAY_8_-1_20050105_0000_C.bin", cal));
        assertEquals(t("2005-01-05 00:00+0000"), TimeSelection.createTimeSelection(
            sel.toString(), Calendar.getInstance(TimeZone.getTimeZone("UTC"))).getStartTime());

        TimeSelection second = new TimeResolution(1, cal).createSelection(
            t("2005-01-05 13:45:01.000"));
        // A second-level start is written with six time digits instead of four.
        assertEquals("SECOND_1_-1_20050105_134501_C", second.toString());
        TimeSelection upTo = day.createUpToSelection(t("2005-01-05 13:45:01.000"));
        assertEquals("DAY_8_" + upTo.getUpToTime() + "_20050105_0000_C", upTo.toString());
        for (TimeSelection each : new TimeSelection[] { second, upTo }) {
            assertEquals(each, TimeSelection.createTimeSelection(each + ".acc", cal));
        }

        // Each of these gives null. The cases are null, too few fields, a name that doesn't match
        // its code, a non-numeric up-to, month 13, a three-digit time, a time too short for
        // seconds, and an unknown name.
        String[] junk = { null, "junk", "DAY_8_-1_20050105", "HOUR_8_-1_20050105_0000_C",
            "DAY_8_x_20050105_0000_C", "DAY_8_-1_20051305_0000_C", "DAY_8_-1_20050105_000_C",
            "SECOND_1_-1_20050105_1345_C", "msg_-1_-1_20050105_0000_C" };
        for (String text : junk) {
            assertNull(text, TimeSelection.createTimeSelection(text, cal));
        }
    }

    @Test
    public void binaryFormIsCodeStartUpToAndRoundTrips() throws Exception
    {
        TimeSelection upTo = day.createUpToSelection(t("2005-01-05 03:00"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        upTo.write(new DataOutputStream(bytes));

        DataInputStream raw = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The binary form is the int code, then the long start and the long up-to, with nothing
        // after, and create reads it back given a calendar.
        assertEquals(8, raw.readInt());
        assertEquals(upTo.getStartTime(), raw.readLong());
        assertEquals(upTo.getUpToTime(), raw.readLong());
        assertEquals(-1, raw.read());

        assertEquals(upTo, TimeSelection.create(
            new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), calendar()));
    }
}
