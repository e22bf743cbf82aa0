package com.dorvavia.statistics.thinclient;

import java.util.Calendar;

/**
 * The smallest view of a statistics manager: the analyzers it holds. A thin
 * client reaches a remote server through it; the server's own Manager extends
 * it, so both answer the same calls.
 */
public interface ThinManager
{
    /**
     * Returns the thin context of the named analyzer, or null if there is no
     * such analyzer.
     */
    public ThinAnalyzerContext getThinAnalyzerContext(String analyzerName);

    /** Lists the names of the analyzers. */
    public String[] listAnalyzers();

    /** The calendar that time selections are computed in; never null. */
    public Calendar getCalendar();
}
