package com.dorvavia.statistics.server;

import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Server-side view of one analyzer's context.
 */
public interface ServerAnalyzerContext 
    extends AnalyzerContext
{
    public Analyzer getAnalyzer();
    /**
     * Null means no disk storage. DefaultAnalyzerStorage then refuses save and load, and skips
     * remove.
     */
    public File getStorageDirectory();

    /**
     * The result is cast by callers, so it must match typeName, e.g. "statistics.TimeBinInt".
     */
    public TimeBin findTimeBin(TimeBinGroup timeBinGroup, 
                               Object key,
                               Object typeName);
    public TimeBin findTimeBin(TimeSelection timeSelection, 
                               Object key,
                               Object typeName);
    
    /** 
     * Get the "accumulated" selections that are within the given
     * selection as well as its corresponding TimeBinGroup. 
     */
    public List getSelectionsWithGroups(TimeSelection timeSelection, 
                                        TimeResolution timeResolution);

    /** Get the iterator of all known message types associated with
     * this analyzer.
     */
    public Iterator<String> getMessageTypes();

}
