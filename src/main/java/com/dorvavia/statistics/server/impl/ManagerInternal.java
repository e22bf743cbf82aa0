package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.File;

/**
 * Extensions to Manager (only internal to server impl). Used by analyzers.
 */
public interface ManagerInternal extends Manager, ManagerInternalLog
{
    /**
     * Get directory to store persistant data.
     * May be null if no storage exists.
     * @return File directory used for storage or null.
     */
    public File getStorageDirectory();

    /**
     * Add a task to the task queue (sub class task).
     */
    public void addTask(Task task);

    /**
     * Enforce summarize of selection with a certain analyzer.
     * @param timeResolution The resolution to summarize.
     * @param selection The time selection to summarize.
     */
    public void summarize(Analyzer analyzer, TimeResolution timeResolution, TimeSelection selection);

    /**
     * Enforce summarize of selections with a certain analyzer.
     * Implied just by the firing of events, usually not called otherwise.
     */
    public void summarize(Analyzer analyzer, TimeSelection closed, TimeSelection opened);
}
