package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

/**
 * Where a {@link ThinManagerImpl} gets its data: a remote server, or a
 * simulator. Each call may fail with any exception; the thin manager and its
 * contexts log it and answer null.
 */
public interface ThinRemoteSupport
{
    /**
     * Creates the thin context of an analyzer, belonging to the thin manager.
     *
     * @param maxGroups how many groups the context caches
     */
    public ThinAnalyzerContext getThinAnalyzerContext(ThinManager thinManager, String analyzerName, int maxGroups)
        throws Exception;

    /** Lists the names of the analyzers. */
    public String[] listAnalyzers() throws Exception;

    /**
     * The selections with data at the given resolution, or null if there are
     * none.
     */
    public TimeMultiSelection getAvailableTimeBinGroups(String analyzerName, TimeResolution timeResolution)
        throws Exception;

    /**
     * The newest selection with a non-empty group at the resolution, or null
     * if there is none.
     *
     * @param closedOnly only closed groups count
     */
    public TimeSelection getLatestNonEmptyTimeSelection(ThinManager thinManager, String analyzerName,
        TimeResolution timeResolution, boolean closedOnly) throws Exception;

    /**
     * Fetches the group of a selection, or null if there is none.
     *
     * @param context the context the group belongs to
     * @param keyList the keys to fetch, or null for all keys
     */
    public ThinTimeBinGroup getThinTimeBinGroup(ThinAnalyzerContext context, String[] keyList, TimeSelection selection)
        throws Exception;
}
