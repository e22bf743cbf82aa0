/*
 * Queue task that runs memory cleanup for the opened selection on its context.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.time.TimeSelection;

/**
 * A task for memory cleanup.
 */
public class TaskMemoryCleanup extends TaskTimeSelection
{
	public TaskMemoryCleanup(long time, ManagerAnalyzerContext context, TimeSelection opened)
	{
		// Priority 80 ranks it after store tasks at 90; no closed selection.
		super(80, time, context, null, opened);
	}

	public void service() throws Exception
	{
		context.checkForMemoryCleanup(opened);
	}
}
