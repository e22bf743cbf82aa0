package com.dorvavia.statistics.server.impl;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A special configuration for manager that add some magic.
 */
public class ManagerConfig implements Serializable
{
    /**
     * Fixed id, so serialized configs stay readable after recompiling; change it only when the
     * serialized form becomes incompatible.
     */
    static final long serialVersionUID = -8301234312481168627L;
    /*
     * The calendar is used to map times to the current calendar.
     * So for instance if all groups are initialized with GMT and read back into
     * GMT+2 they can be mapped to the local and an offset will be created which maps
     * then to local time. The sequence of timebins will still be the same if the local
     * time is before the GMT time (the actual msecs are compared). The cached time values
     * will internally be compared with local timebins by this offset. This way a user
     * with a desktop stats tool can look at server stats in the local timezone instead, while
     * still saving their own data in the same timeline as other remote users
     */
    Calendar calendar = null;

    /**
     * Leaves the calendar null, so getCalendar callers must handle a missing calendar.
     */
    public ManagerConfig()
    {
        this(null);
    }

    public ManagerConfig(Calendar calendar)
    {
        this.calendar = calendar;
    }

    public Calendar getCalendar()
    {
        return calendar;
    }

}
