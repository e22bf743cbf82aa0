/*
 * Orders time bin groups by their time selections, handing each comparison to a
 * TimeSelectionComparator so groups sort either ascending or newest first.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.TimeBinGroup;

import java.util.Comparator;

public class TimeGroupComparator implements Comparator<TimeBinGroup>
{
    private final TimeSelectionComparator comparator;
    
    public TimeGroupComparator(boolean ascending)
    {
        comparator = new TimeSelectionComparator(ascending);
    }
    
    public int compare(TimeBinGroup a, TimeBinGroup b)
    {
        return comparator.compare(a.getTimeSelection(), b.getTimeSelection());
    }
}
