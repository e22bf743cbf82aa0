package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thin manager that gets its data through a {@link ThinRemoteSupport}. Its
 * analyzer contexts cache the groups they fetch. A failing remote call is
 * logged and answered with null.
 */
public class ThinManagerImpl implements ThinManager
{
    protected static final String CLASS = ThinManagerImpl.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    protected ThinRemoteSupport remoteSupport;
    /** ms an open group is served from a context's cache before it is fetched again. */
    protected long remoteGroupAllowedOldness;
    /** How many groups each analyzer context caches. */
    protected int defaultMaxGroups;
    protected Calendar calendar;

    /**
     * @param remoteSupport where the data comes from
     * @param remoteGroupAllowedOldness ms an open group is served from the
     *        cache before it is fetched again
     * @param defaultMaxGroups how many groups each analyzer context caches
     * @param calendar the calendar of time selections, or null for the default
     */
    public ThinManagerImpl(ThinRemoteSupport remoteSupport, long remoteGroupAllowedOldness, int defaultMaxGroups,
        Calendar calendar)
    {
        this.remoteSupport = remoteSupport;
        this.remoteGroupAllowedOldness = remoteGroupAllowedOldness;
        this.defaultMaxGroups = defaultMaxGroups;
        this.calendar = calendar == null ? Calendar.getInstance() : calendar;
    }

    /** The remote support that this manager gets its data through. */
    public ThinRemoteSupport getThinRemoteSupport()
    {
        return remoteSupport;
    }

    /**
     * Gives a new context of the analyzer, caching up to the default number of
     * groups, or null when the remote side does not list the analyzer or
     * cannot be reached.
     */
    public ThinAnalyzerContext getThinAnalyzerContext(String analyzerName)
    {
        String[] names = listAnalyzers();
        if (names == null || !Arrays.asList(names).contains(analyzerName))
        {
            return null;
        }
        try
        {
            return remoteSupport.getThinAnalyzerContext(this, analyzerName, defaultMaxGroups);
        }
        catch (Exception e)
        {
            logger.logp(Level.WARNING, CLASS, "getThinAnalyzerContext", "Could not create context " + analyzerName, e);
            return null;
        }
    }

    /**
     * Lists the names of the analyzers, or gives null when the remote side
     * cannot be reached.
     */
    public String[] listAnalyzers()
    {
        try
        {
            return remoteSupport.listAnalyzers();
        }
        catch (Exception e)
        {
            logger.logp(Level.WARNING, CLASS, "listAnalyzers", "Could not list analyzers", e);
            return null;
        }
    }

    public Calendar getCalendar()
    {
        return calendar;
    }
}
