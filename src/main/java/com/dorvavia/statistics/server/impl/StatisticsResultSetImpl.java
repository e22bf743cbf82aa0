package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.StatisticsResult;
import com.dorvavia.statistics.StatisticsResultSet;
import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.ArrayList;

/**
 * Implementation of a result set.
 * Contain a series of results of same type and the selection used.
 */
public class StatisticsResultSetImpl implements StatisticsResultSet
{
    /** The selection used to create the result set. */
    TimeSelection selection;

    /** The resolution of the result. */
    TimeResolution resultResolution;

    /** Results collected. */
    ArrayList list = new ArrayList();
    
    /** The key is the Key to use for collection. */
    Object key;

    /**
     * The key is kept as given and only returned by getKey.
     */
    public StatisticsResultSetImpl(TimeSelection selection, TimeResolution resultResolution, Object key)
    {
        this.selection = selection;
        this.resultResolution = resultResolution;
        this.key = key;
    }

    /**
     * No type or null check; insertion order is kept, so getResult indices follow the add order.
     */
    public void add(StatisticsResult item)
    {
        list.add(item);
    }

    public TimeInterval getSelection()
    {
        // Start and end are the same selection, so the interval spans exactly one selection.
        return new TimeInterval(selection, selection);
    }

    public TimeResolution getResultResolution()
    {
        return resultResolution;
    }

    public Object getKey()
    {
        return key;
    }

    public int getResultCount()
    {
        return list.size();
    }

    public StatisticsResult getResult(int index)
    {
        // An index outside 0..getResultCount()-1 throws IndexOutOfBoundsException.
        return (StatisticsResult)list.get(index);
    }

    public String toString()
    {
        return "[StatisticsResultSetImpl: selection=" + selection + ", results=" + list + ", resolution=" + resultResolution + "]"; 
    }
}
