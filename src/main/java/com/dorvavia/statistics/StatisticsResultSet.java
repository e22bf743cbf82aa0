package com.dorvavia.statistics;

import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeResolution;

/**
 * General statistics output result model.
 * 
 *
 */
public interface StatisticsResultSet
{
    /** What was requested. */
    public TimeInterval getSelection ();

    /** The best resolution this result set could feature. */
    public TimeResolution getResultResolution();
    
    /** Gets any key valid for this resultset, or null if the data is not key-managed. */
    public Object getKey();
    
    /** Gets the number of results. */
    public int getResultCount();

    /** Gets a suitable result for the requested result index 0...n-1 where n == getResultCount() */
    public StatisticsResult getResult(int index);
}
