package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.StatisticsResult;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.time.TimeSelection;

/**
 * A class that keeps one time bin and acts as one of the results for a specific selection in a result set. 
 */
public class StatisticsResultImpl implements StatisticsResult
{
	protected TimeSelection selection;
    
    /** Contains the time bin stored. */
    protected TimeBin timeBin;
    
    protected TimeBinGroup timeBinGroup;
	
	/**
	 * Only the group is set, so getTimeBin returns null for results built this way.
	 */
	public StatisticsResultImpl(TimeSelection selection, TimeBinGroup timeBinGroup)
	{
		this.selection = selection;
		this.timeBinGroup = timeBinGroup;
	}
	
	/**
	 * Only the bin is set, so getTimeBinGroup returns null; each constructor fills exactly one of
	 * the two.
	 */
	public StatisticsResultImpl(TimeSelection selection, TimeBin timeBin)
	{
		this.selection = selection;
		this.timeBin = timeBin;
	}

	public TimeSelection getTimeSelection()
	{
		return selection;
	}

	public TimeBin getTimeBin()
	{
		return timeBin;
	}

    public TimeBinGroup getTimeBinGroup()
    {
        return timeBinGroup;
    }

    public String toString()
	{
		return "[StatisticsResultImpl: selection=" + selection + ", timebin=" + timeBin + ", timebingroup=" + timeBinGroup + "]"; 
	}
}
