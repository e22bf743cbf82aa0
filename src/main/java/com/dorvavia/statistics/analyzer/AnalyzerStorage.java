package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.TimeBinFilter;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.FileNotFoundException;

/**
 * Saves, loads and removes the TimeBinGroups of an analyzer by time selection.
 */
public interface AnalyzerStorage
{
    public void save(TimeBinGroup group, AnalyzerContext context) throws Exception;
    /**
     * FileNotFoundException is declared on its own so callers can catch it apart from other load
     * failures.
     */
    public void load(TimeBinGroup group, AnalyzerContext context, TimeBinFilter filter) throws FileNotFoundException, Exception;
    
    /**
     * Removes statistics data for time selection
     * 
     * @param timeSel
     * @param context
     * @throws Exception
     */
    public void remove(TimeSelection timeSel, AnalyzerContext context) throws Exception;
    
    /**
     * Remove all accumulated info collected before the given time, regardless of resolution.
     * 
     * @param before
     * @param context
     * @throws Exception
     */
    public void removeAccumBefore(TimeSelection before, AnalyzerContext context) throws Exception;
    
    /**
     * Checks what time bin group has stored. Resolution specifies resolution between return array of time selections/copy. 
     * Returns null if nothing has been stored at this resolution.
     * 
     * @param reportResolution
     * @return
     */
    public TimeMultiSelection getStoredInfo(TimeResolution reportResolution, AnalyzerContext context) throws Exception;
    
    /**
     * Checks what time bin group has stored accumulate. Resolution specifies resolution between return array of time selections/copy. 
     * Returns null if nothing has been stored at this resolution.
     * 
     * @param reportResolution
     * @return
     */
    public TimeMultiSelection getStoredAccInfo(TimeResolution reportResolution, AnalyzerContext context) throws Exception;
}
