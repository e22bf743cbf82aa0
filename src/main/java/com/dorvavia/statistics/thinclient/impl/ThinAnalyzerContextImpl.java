package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The thin context of one analyzer, fetching through its manager's remote
 * support. It caches up to maxGroups groups, dropping the least recently used
 * one. A closed group is never fetched again while it is cached; an open one
 * is fetched again once it was fetched longer ago than the manager's allowed
 * oldness. A failing remote call is logged and answered with null.
 */
public class ThinAnalyzerContextImpl implements ThinAnalyzerContext
{
    protected static final String CLASS = ThinAnalyzerContextImpl.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    protected ThinManagerImpl manager;
    protected String name;
    protected int maxGroups;
    /** CachedGroup by TimeSelection, least recently used first. */
    protected Map groups;

    /**
     * @param manager the manager whose remote support is used
     * @param name the analyzer name
     * @param maxGroups how many groups to cache; 0 or less caches none
     */
    public ThinAnalyzerContextImpl(ThinManagerImpl manager, String name, int maxGroups)
    {
        this.manager = manager;
        this.name = name;
        this.maxGroups = maxGroups;
        groups = new LinkedHashMap(16, 0.75f, true)
        {
            protected boolean removeEldestEntry(Map.Entry eldest)
            {
                return size() > ThinAnalyzerContextImpl.this.maxGroups;
            }
        };
    }

    public String getName()
    {
        return name;
    }

    /** Asks the remote side every time. */
    public TimeMultiSelection getAvailableTimeBinGroups(TimeResolution timeResolution)
    {
        try
        {
            return manager.remoteSupport.getAvailableTimeBinGroups(name, timeResolution);
        }
        catch (Exception e)
        {
            logger.logp(Level.WARNING, CLASS, "getAvailableTimeBinGroups", name + " " + timeResolution, e);
            return null;
        }
    }

    /**
     * Gives the cached group when it is closed or fresh enough, else fetches
     * the group with all its keys.
     */
    public ThinTimeBinGroup getThinTimeBinGroup(TimeSelection timeSelection)
    {
        long now = System.currentTimeMillis();
        synchronized (groups)
        {
            CachedGroup cached = (CachedGroup) groups.get(timeSelection);
            if (cached != null
                && (cached.group.isClosed() || now - cached.fetchTime <= manager.remoteGroupAllowedOldness))
            {
                return cached.group;
            }
        }
        ThinTimeBinGroup group;
        try
        {
            group = manager.remoteSupport.getThinTimeBinGroup(this, null, timeSelection);
        }
        catch (Exception e)
        {
            logger.logp(Level.WARNING, CLASS, "getThinTimeBinGroup", name + " " + timeSelection, e);
            return null;
        }
        synchronized (groups)
        {
            if (group == null)
            {
                groups.remove(timeSelection);
            }
            else
            {
                groups.put(timeSelection, new CachedGroup(group, now));
            }
        }
        return group;
    }

    /**
     * Asks the remote side for the latest selection, then gives its group as
     * {@link #getThinTimeBinGroup(TimeSelection)} does.
     */
    public ThinTimeBinGroup getLatestThinTimeBinGroup(TimeResolution timeResolution, boolean closedOnly)
    {
        TimeSelection selection;
        try
        {
            selection = manager.remoteSupport.getLatestNonEmptyTimeSelection(manager, name, timeResolution, closedOnly);
        }
        catch (Exception e)
        {
            logger.logp(Level.WARNING, CLASS, "getLatestThinTimeBinGroup", name + " " + timeResolution, e);
            return null;
        }
        return selection == null ? null : getThinTimeBinGroup(selection);
    }

    /**
     * A cached group and the local time it was fetched.
     */
    protected static class CachedGroup
    {
        ThinTimeBinGroup group;
        long fetchTime;

        CachedGroup(ThinTimeBinGroup group, long fetchTime)
        {
            this.group = group;
            this.fetchTime = fetchTime;
        }
    }
}
