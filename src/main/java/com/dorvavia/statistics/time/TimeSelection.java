package com.dorvavia.statistics.time;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * One unit of a time resolution, for example the day 2005-01-05, or an up-to selection: the
 * part of a unit from its start up to, not including, an up-to time.
 * <p>
 * Selections are ordered by start time, then resolution code, then up-to time (-1 for a whole
 * unit, so a whole unit comes before its up-to selections); equals and hashCode agree with that
 * order. A selection never changes.
 * <p>
 * Text form, as toString() and toString(1) give it and createTimeSelection reads it:
 * NAME_code_upTo_yyyyMMdd_HHmm_C, for example DAY_8_-1_20050105_0000_C, with the start's
 * Gregorian date and time in the calendar's time zone (HHmmss for SECOND). Binary form, as write
 * gives it and create reads it: int code, long start time, long up-to time.
 */
public class TimeSelection implements Comparable<TimeSelection>, Serializable
{
    static final long serialVersionUID = -3020718203467521781L;

    private final TimeResolution timeResolution;
    private final long startTime;
    private final long upToTime;

    /**
     * Creates the selection of the unit holding the time.
     */
    public TimeSelection(TimeResolution timeResolution, long time)
    {
        this(timeResolution, timeResolution.getStartTime(time), -1L);
    }

    /**
     * Creates a selection from its parts as given; the start time must be the start of a unit.
     *
     * @param upToTime the up-to time, or -1 for the whole unit
     */
    TimeSelection(TimeResolution timeResolution, long startTime, long upToTime)
    {
        this.timeResolution = timeResolution;
        this.startTime = startTime;
        this.upToTime = upToTime;
    }

    public TimeResolution getTimeResolution()
    {
        return timeResolution;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public Date getStartTimeAsDate()
    {
        return new Date(startTime);
    }

    /**
     * Gives the up-to time, or -1 when this is a whole unit.
     */
    public long getUpToTime()
    {
        return upToTime;
    }

    /**
     * Gives the last millisecond inside the selection: the up-to time - 1 for an up-to
     * selection, else the start of the next unit - 1, or Long.MAX_VALUE for FOREVER.
     */
    public long getLastTime()
    {
        if (upToTime >= 0) {
            return upToTime - 1;
        }
        if (timeResolution.getResolution() == TimeResolution.FOREVER) {
            return Long.MAX_VALUE;
        }
        return timeResolution.getNextStartTime(startTime) - 1;
    }

    /**
     * Gives the whole unit after this one. For FOREVER that is FOREVER again.
     */
    public TimeSelection next()
    {
        return new TimeSelection(
            timeResolution, timeResolution.getNextStartTime(startTime), -1L);
    }

    /**
     * Gives the whole unit before this one. For FOREVER that is FOREVER again.
     */
    public TimeSelection previous()
    {
        return new TimeSelection(timeResolution, startTime - 1);
    }

    /**
     * Gives, oldest first, the units of the lower resolution that overlap this selection: from
     * the one holding the start time to the last one starting before the end, or before the
     * up-to time of an up-to selection.
     */
    public TimeSelectionIterator getCoveredTimeSelectionIterator(TimeResolution lower)
    {
        long lastTime = getLastTime();
        TimeSelection first = null;
        if (lastTime >= startTime) {
            first = lower.createSelection(startTime);
        }
        return new CoveredIterator(first, lastTime);
    }

    /**
     * Gives the text form, toString(1).
     */
    public String toString()
    {
        return toString(1);
    }

    /**
     * Gives the text form NAME_code_upTo_yyyyMMdd_HHmm_C (HHmmss for SECOND). Storage file names
     * are this text followed by ".bin" or ".acc".
     *
     * @param format 1, the only format
     * @throws IllegalArgumentException for any other format
     */
    public String toString(int format)
    {
        if (format != 1) {
            throw new IllegalArgumentException("Unknown time selection format " + format);
        }
        return timeResolution.getResolutionName() + "_" + timeResolution.getResolution() + "_"
            + upToTime + "_" + createDateFormat(timeResolution).format(new Date(startTime))
            + "_C";
    }

    /**
     * Reads the text form. Only the first five '_' separated fields are read, so a storage file
     * name such as DAY_8_-1_20050105_0000_C.bin gives the same selection as its text form. The
     * selection is the unit holding the date and time read. A wall time that occurs twice, in
     * the hour repeated when daylight saving time ends, reads as the later of the two (so the
     * earlier HOUR, MINUTE or SECOND units of that hour share their text with the later ones).
     *
     * @return the selection, or null when the fields do not parse, or the name and code disagree
     */
    public static TimeSelection createTimeSelection(String text, Calendar calendar)
    {
        if (text == null) {
            return null;
        }
        String[] fields = text.split("_", 6);
        if (fields.length < 5) {
            return null;
        }
        try {
            int code = TimeResolution.parseResolutionName(fields[0]);
            long upToTime = Long.parseLong(fields[2]);
            int timeDigits = code == TimeResolution.SECOND ? 6 : 4;
            if (Integer.parseInt(fields[1]) != code || upToTime < -1
                || !isDigits(fields[3], 8) || !isDigits(fields[4], timeDigits)) {
                return null;
            }
            TimeResolution resolution = new TimeResolution(code, calendar);
            String dateText = fields[3] + "_" + fields[4];
            ParsePosition position = new ParsePosition(0);
            Date date = createDateFormat(resolution).parse(dateText, position);
            if (date == null || position.getIndex() != dateText.length()) {
                return null;
            }
            return new TimeSelection(
                resolution, resolution.getStartTime(date.getTime()), upToTime);
        } catch (IllegalArgumentException e) {
            // Also NumberFormatException
            return null;
        }
    }

    /**
     * Writes the binary form: int code, long start time, long up-to time.
     */
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(timeResolution.getResolution());
        dos.writeLong(startTime);
        dos.writeLong(upToTime);
    }

    /**
     * Reads the binary form that write gives. The start time is kept as read.
     *
     * @param calendar the calendar of the selection's resolution, or null for the default
     * @throws IOException also when the code is not one of a resolution with a unit
     */
    public static TimeSelection create(DataInputStream dis, Calendar calendar) throws IOException
    {
        int code = dis.readInt();
        long startTime = dis.readLong();
        long upToTime = dis.readLong();
        if (code == TimeResolution.NONE) {
            throw new IOException("Time resolution code -1 has no selections");
        }
        TimeResolution resolution;
        try {
            resolution = new TimeResolution(code, calendar);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
        return new TimeSelection(resolution, startTime, upToTime);
    }

    /**
     * Orders by start time, then resolution code, then up-to time.
     */
    public int compareTo(TimeSelection other)
    {
        if (startTime != other.startTime) {
            return startTime < other.startTime ? -1 : 1;
        }
        int code = timeResolution.getResolution();
        int otherCode = other.timeResolution.getResolution();
        if (code != otherCode) {
            return code < otherCode ? -1 : 1;
        }
        if (upToTime != other.upToTime) {
            return upToTime < other.upToTime ? -1 : 1;
        }
        return 0;
    }

    public boolean equals(Object obj)
    {
        return obj instanceof TimeSelection && compareTo((TimeSelection) obj) == 0;
    }

    public int hashCode()
    {
        int hash = (int) (startTime ^ (startTime >>> 32));
        hash = 31 * hash + timeResolution.getResolution();
        return 31 * hash + (int) (upToTime ^ (upToTime >>> 32));
    }

    /**
     * Creates the format of the date and time fields of the text form, in the resolution's time
     * zone. A new format per call, since SimpleDateFormat is not thread safe.
     */
    private static SimpleDateFormat createDateFormat(TimeResolution resolution)
    {
        String pattern = resolution.getResolution() == TimeResolution.SECOND
            ? "yyyyMMdd_HHmmss" : "yyyyMMdd_HHmm";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        // The zone of a clone, since getTimeZone may change a shared calendar.
        format.setTimeZone(((Calendar) resolution.getCalendar().clone()).getTimeZone());
        format.setLenient(false);
        return format;
    }

    private static boolean isDigits(String text, int length)
    {
        if (text.length() != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the units of a lower resolution up to a last time.
     */
    private static class CoveredIterator implements TimeSelectionIterator
    {
        private TimeSelection next;
        private final long lastTime;

        CoveredIterator(TimeSelection first, long lastTime)
        {
            this.next = first;
            this.lastTime = lastTime;
        }

        public boolean hasNext()
        {
            return next != null;
        }

        public Object next()
        {
            return nextTimeSelection();
        }

        public TimeSelection nextTimeSelection()
        {
            if (next == null) {
                throw new NoSuchElementException();
            }
            TimeSelection current = next;
            TimeSelection following = current.next();
            // FOREVER has no later unit, so it ends the walk too.
            if (following.startTime > current.startTime && following.startTime <= lastTime) {
                next = following;
            } else {
                next = null;
            }
            return current;
        }
    }
}
