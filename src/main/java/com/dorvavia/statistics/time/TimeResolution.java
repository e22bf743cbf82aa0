package com.dorvavia.statistics.time;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A unit of time: a second, minute, hour, day, week, month or year, or FOREVER, a single
 * selection from time 0 that never ends. Code -1 has no unit; it only names the root of a
 * TimeAccum tree ("msg").
 * <p>
 * Units are computed in the time zone of the calendar, on a clone of it, so the calendar is
 * never changed and a resolution can be shared between threads. Weeks start on the calendar's
 * first day of week. Two resolutions are equal when their codes are.
 */
public class TimeResolution implements Serializable
{
    static final long serialVersionUID = 4117460127906419262L;

    public static final int NONE = -1;
    public static final int SECOND = 1;
    public static final int MINUTE = 2;
    public static final int HOUR = 6;
    public static final int DAY = 8;
    public static final int WEEK = 10;
    public static final int MONTH = 12;
    public static final int YEAR = 16;
    public static final int FOREVER = 100;

    /** The codes with a unit, finest first; getHigher and getLower step along this list. */
    private static final int[] CODES = { SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, YEAR, FOREVER };
    private static final String[] NAMES =
        { "SECOND", "MINUTE", "HOUR", "DAY", "WEEK", "MONTH", "YEAR", "FOREVER" };

    /**
     * A rough length of each unit in CODES. A time 1.5 such lengths after the start of a unit
     * always lies in the next unit, whatever daylight saving time does to the length of a day.
     */
    private static final long[] NOMINAL_LENGTHS = {
        1000L, 60000L, 3600000L, 86400000L, 7 * 86400000L, 30 * 86400000L, 365 * 86400000L, 0L };

    private final int resolution;
    private final Calendar calendar;

    /**
     * Creates a resolution in the time zone of Calendar.getInstance().
     *
     * @param resolution one of the codes 1, 2, 6, 8, 10, 12, 16, 100 or -1
     * @throws IllegalArgumentException for any other code
     */
    public TimeResolution(int resolution)
    {
        this(resolution, null);
    }

    /**
     * Creates a resolution whose units follow the given calendar. The calendar is kept, not
     * copied, and never changed here.
     *
     * @param resolution one of the codes 1, 2, 6, 8, 10, 12, 16, 100 or -1
     * @param calendar the calendar, or null for Calendar.getInstance()
     * @throws IllegalArgumentException for any other code
     */
    public TimeResolution(int resolution, Calendar calendar)
    {
        if (resolution != NONE && indexOf(resolution) < 0) {
            throw new IllegalArgumentException("Unknown time resolution code " + resolution);
        }
        this.resolution = resolution;
        this.calendar = calendar != null ? calendar : Calendar.getInstance();
    }

    /**
     * Gives the code of a resolution name, for example 8 for "DAY".
     *
     * @throws IllegalArgumentException when the name is not one of SECOND, MINUTE, HOUR, DAY,
     *         WEEK, MONTH, YEAR or FOREVER
     */
    public static int parseResolutionName(String name)
    {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return CODES[i];
            }
        }
        throw new IllegalArgumentException("Unknown time resolution name " + name);
    }

    /**
     * Creates the resolution a name gives, or returns null when the name is not a resolution
     * name.
     */
    public static TimeResolution createTimeResolution(String name, Calendar calendar)
    {
        try {
            return new TimeResolution(parseResolutionName(name), calendar);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int getResolution()
    {
        return resolution;
    }

    /**
     * Gives the calendar the units follow. It is shared: clone it before changing it.
     */
    public Calendar getCalendar()
    {
        return calendar;
    }

    /**
     * Gives the name of the resolution, for example "DAY", or "msg" for code -1.
     */
    public String getResolutionName()
    {
        int index = indexOf(resolution);
        return index < 0 ? "msg" : NAMES[index];
    }

    /**
     * Gives the next coarser resolution, with the same calendar. FOREVER and -1 give themselves.
     */
    public TimeResolution getHigher()
    {
        int index = indexOf(resolution);
        if (index < 0 || index == CODES.length - 1) {
            return this;
        }
        return new TimeResolution(CODES[index + 1], calendar);
    }

    /**
     * Gives the next finer resolution, with the same calendar. SECOND and -1 give themselves.
     */
    public TimeResolution getLower()
    {
        int index = indexOf(resolution);
        if (index <= 0) {
            return this;
        }
        return new TimeResolution(CODES[index - 1], calendar);
    }

    /**
     * Gives the start of the unit holding the time, in the calendar's time zone. FOREVER starts
     * at 0.
     *
     * @throws UnsupportedOperationException for code -1, which has no unit
     */
    public long getStartTime(long time)
    {
        Calendar cal = (Calendar) calendar.clone();
        switch (resolution) {
        case SECOND:
            return floorInZone(cal, time, 1000L);
        case MINUTE:
            return floorInZone(cal, time, 60000L);
        case HOUR:
            return floorInZone(cal, time, 3600000L);
        case FOREVER:
            return 0L;
        case NONE:
            throw new UnsupportedOperationException("Time resolution -1 has no unit");
        default:
            break;
        }
        // Days and longer follow the calendar's fields; a midnight skipped by daylight saving
        // time resolves, leniently, to the first time of the day.
        cal.setTimeInMillis(time);
        if (resolution == MONTH) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else if (resolution == YEAR) {
            cal.set(Calendar.DAY_OF_YEAR, 1);
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (resolution == WEEK) {
            int daysIntoWeek = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
            cal.add(Calendar.DAY_OF_MONTH, -daysIntoWeek);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Gives the start of the unit after the one starting at startTime. FOREVER gives 0.
     */
    long getNextStartTime(long startTime)
    {
        long length = NOMINAL_LENGTHS[indexOf(resolution)];
        return getStartTime(startTime + length + length / 2);
    }

    /**
     * Creates the selection of the unit holding the time.
     */
    public TimeSelection createSelection(long time)
    {
        return new TimeSelection(this, time);
    }

    /**
     * Creates the up-to selection of the unit holding the time: the part of that unit from its
     * start up to the time.
     */
    public TimeSelection createUpToSelection(long time)
    {
        return new TimeSelection(this, getStartTime(time), time);
    }

    /**
     * Rounds the time down to a whole number of units in local time. Sub-day units are whole
     * milliseconds, so the offset at the time itself is the right one, also in the hour that
     * is repeated when daylight saving time ends.
     */
    private static long floorInZone(Calendar cal, long time, long length)
    {
        long offset = cal.getTimeZone().getOffset(time);
        return Math.floorDiv(time + offset, length) * length - offset;
    }

    private static int indexOf(int resolution)
    {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == resolution) {
                return i;
            }
        }
        return -1;
    }

    public boolean equals(Object obj)
    {
        return obj instanceof TimeResolution
            && ((TimeResolution) obj).resolution == resolution;
    }

    public int hashCode()
    {
        return resolution;
    }

    /**
     * Gives the name, as getResolutionName does.
     */
    public String toString()
    {
        return getResolutionName();
    }
}
