package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.time.TimeSelection;

/**
 * A task for persistent store.
 * Only closed selection is used.
 */
public class TaskPersistentStore extends TaskTimeSelection
{
	public TaskPersistentStore(long time, ManagerAnalyzerContext context, TimeSelection closed)
	{
		// Priority 90 is the highest task priority; only closed is set and opened stays null.
		super(90, time, context, closed, null);
	}

	public void service() throws Exception
	{
		context.checkSaveTimeBinGroup(closed);
	}
}
