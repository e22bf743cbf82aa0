package com.dorvavia.statistics.analyzer;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Iterator;

/**
 * An analyzer that receives, collects and summarizes messages.<br>
 * For each specified time scope, it will call to setup a new TmeBinGroup, 
 * summarize from time scopes of finer resolution and finnaly transfer from the previous
 * TmeBinGroup. 
 * It will also call just before closing a time scope to allow for any final touches to 
 * a time bin group about to be closed.
 */
public interface Analyzer
{
    /**
     * Configuration key naming the presenter class an analyzer reports through.
     */
    public static final String CONF_PRESENTERCLASS = "presenterClass";

    public void init(ServerAnalyzerContext context);
    public void setManager(Manager manager);
    public AnalyzerConfiguration getConfiguration();
    public void configure(AnalyzerConfiguration conf) throws IllegalArgumentException;
    public String getName();
    public void message(LogMsg msg, TimeSelection selection, ServerAnalyzerContext context);
    /**
     * CommonAnalyzerBase accepts a TimeBin or a class name as template and returns null when
     * neither yields a bin.
     */
    public TimeBin createTimeBin(TimeSelection selection, Object template, Object key);

    /**
     * Called in the hour before the next hourly group is being set up.
     * @param aboutToBeClosed
     */
    public void lastCallBeforeClose(TimeSelection aboutToBeClosed, ServerAnalyzerContext context);

    /**
     * CommonAnalyzerBase does nothing when current is null.
     */
    public void setupNewTimeBinGroup(TimeBinGroup current, TimeBinGroup next, ServerAnalyzerContext context);
    /**
     * CommonAnalyzerBase reads each element of sourceTimeSelections as a TimeSelection and adds
     * its bins into targetNext.
     */
    public void    summarize(Iterator sourceTimeSelections, TimeBinGroup targetPrev, TimeBinGroup targetNext, ServerAnalyzerContext context);

    public int getEstimatedKeyCount();
    public int getTimeBinByteSize();
}
