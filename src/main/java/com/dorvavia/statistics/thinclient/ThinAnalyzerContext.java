package com.dorvavia.statistics.thinclient;

import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

/**
 * The thin view of one analyzer: its name and its time bin groups.
 */
public interface ThinAnalyzerContext
{
    /** The name of the analyzer. */
    public String getName();

    /**
     * The selections with data at the given resolution, or null if there are
     * none.
     */
    public TimeMultiSelection getAvailableTimeBinGroups(TimeResolution timeResolution);

    /** The group of a selection, or null if there is no such group. */
    public ThinTimeBinGroup getThinTimeBinGroup(TimeSelection timeSelection);

    /**
     * The group of the latest non-empty selection at the given resolution, or
     * null if there is none.
     *
     * @param closedOnly only closed groups are considered
     */
    public ThinTimeBinGroup getLatestThinTimeBinGroup(TimeResolution timeResolution, boolean closedOnly);
}
