package com.dorvavia.statistics;

import com.dorvavia.statistics.time.TimeSelection;

/**
 * Result of the bin-level extraction.
 * 
 *
 */
public interface StatisticsResult
{
    /** Gets the selected interval. */
    public TimeSelection getTimeSelection ();
    
    /**
     * Gets the TimeBin of the selection.
     */
    public TimeBin getTimeBin ();

    /**
     * Gets the TimeBinGroup of the interval, if this is a grouped result.
     */
    public TimeBinGroup getTimeBinGroup ();
}
