/*
 * Queue task that has the context summarize the closed selection against the opened one.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.time.TimeSelection;

/**
 * A task for summarize.
 */
public class TaskSummarize extends TaskTimeSelection
{
	public TaskSummarize(long time, ManagerAnalyzerContext context, TimeSelection closed, TimeSelection opened)
	{
		// Priority 50 places it after store and memory cleanup, ahead of persistent cleanup.
		super(50, time, context, closed, opened);
	}

	public void service() throws Exception
	{
		context.checkForSummary(closed, opened);
	}
}
