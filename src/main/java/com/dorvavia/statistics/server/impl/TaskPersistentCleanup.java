/*
 * Queue task that runs persistent cleanup for the opened selection on its context.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.time.TimeSelection;

/**
 * A task for persistent cleanup.
 */
public class TaskPersistentCleanup extends TaskTimeSelection
{
	public TaskPersistentCleanup(long time, ManagerAnalyzerContext context, TimeSelection opened)
	{
		// Priority 20 makes it the last of these task kinds to leave the queue.
		super(20, time, context, null, opened);
	}

	public void service() throws Exception
	{
		context.checkForPersistentCleanup(opened);
	}
}
