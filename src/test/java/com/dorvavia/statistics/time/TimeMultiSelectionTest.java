/*
 * Checks TimeMultiSelection with DAY selections made from dates at noon, using the calendar and t
 * helpers of TimeResolutionTest. It covers union of an interval, ordered iteration, getPrevious,
 * findInterval and remove, then the binary form, read back both selection by selection and with
 * create.
 */
package com.dorvavia.statistics.time;

import static com.dorvavia.statistics.time.TimeResolutionTest.calendar;
import static com.dorvavia.statistics.time.TimeResolutionTest.t;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * TimeMultiSelection as a sorted set of selections, and its binary form.
 */
public class TimeMultiSelectionTest
{
    private final TimeResolution day = new TimeResolution(8, calendar());

    private TimeSelection day(String date) throws Exception
    {
        // Noon is well inside the day; the selection still starts at midnight, as the _0000_ in
        // toString shows.
        return day.createSelection(t(date + " 12:00"));
    }

    @Test
    public void intervalUnionFindAndPrevious() throws Exception
    {
        TimeMultiSelection tms = new TimeMultiSelection();
        // An empty set gives null for first, last and getPrevious(null).
        assertNull(tms.getFirst());
        assertNull(tms.getLast());
        assertNull(tms.getPrevious(null));

        // Both end days are included, giving four DAY selections across the year change.
        tms.union(new TimeInterval(day("2004-12-30"), day("2005-01-02")));
        assertEquals("[DAY_8_-1_20041230_0000_C, DAY_8_-1_20041231_0000_C, "
            + "DAY_8_-1_20050101_0000_C, DAY_8_-1_20050102_0000_C]", tms.toString());
        TimeSelectionIterator i = tms.timeSelectionIterator();
        assertEquals(day("2004-12-30"), i.nextTimeSelection());
        assertEquals(day("2004-12-31"), i.next());

        TimeSelection newYear = tms.getPrevious(day("2005-01-02"));
        assertEquals(day("2005-01-01"), newYear);
        // findInterval returns the stored instance itself, hence assertSame.
        assertSame(newYear, tms.findInterval(day("2005-01-01")));
        assertNull(tms.findInterval(day("2005-01-03")));
        // An up-to selection within that day is not found, so a plain DAY selection does not match
        // it.
        assertNull(tms.findInterval(day.createUpToSelection(newYear.getStartTime() + 1)));
        // getPrevious(null) gives the last element. For a selection past the end it gives the last
        // one, and for the first element it gives null.
        assertEquals(tms.getLast(), tms.getPrevious(null));
        assertEquals(day("2005-01-02"), tms.getPrevious(day("2005-02-01")));
        assertNull(tms.getPrevious(tms.getFirst()));

        tms.remove(day("2004-12-31"));
        assertFalse(tms.contains(day("2004-12-31")));
        // With 12-31 removed, getPrevious of New Year skips the gap and gives 12-30.
        assertEquals(day("2004-12-30"), tms.getPrevious(newYear));
    }

    @Test
    public void binaryFormIsCountThenSelectionsAndRoundTrips() throws Exception
    {
        TimeMultiSelection tms = new TimeMultiSelection();
        tms.union(day("2005-01-05"));
        tms.union(day.createUpToSelection(t("2005-01-06 03:00")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        tms.write(new DataOutputStream(bytes));
        // 4 bytes for the count, then 20 bytes for each of the two selections, 44 in all; the
        // up-to selection takes the same 20 bytes.
        assertEquals(4 + 2 * 20, bytes.size());

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(2, in.readInt());
        // One TimeSelection.create right after the count reads the first day, so the selections
        // follow the count in order with nothing between them.
        assertEquals(day("2005-01-05"), TimeSelection.create(in, calendar()));

        TimeMultiSelection copy = TimeMultiSelection.create(
            new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), calendar());
        assertEquals(tms.toString(), copy.toString());
        // The up-to selection survives the round trip and is still found by contains.
        assertTrue(copy.contains(tms.getLast()));
    }
}
