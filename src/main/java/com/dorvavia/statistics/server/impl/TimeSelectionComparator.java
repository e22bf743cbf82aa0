/*
 * Orders time selections by their own compareTo, or by its negation when ascending is false, so a
 * result of 3 becomes -3 and later selections sort first.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.time.TimeSelection;

import java.util.Comparator;

public class TimeSelectionComparator implements Comparator<TimeSelection>
{
    private final boolean ascending;
    
    public TimeSelectionComparator(boolean ascending)
    {
        this.ascending = ascending;
    }
    
    public int compare(TimeSelection a, TimeSelection b)
    {
        if (ascending) {
            return a.compareTo(b);
        } else {
            return -a.compareTo(b);            
        }        
    }
}
