package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.time.TimeSelection;

/**
 * The baseclass of a Task which is arranged in a TaskQueue. Tasks are always granted to be run
 * by the manager internal thread or when shutting down by the server start thread.
 * This is a task working on TimeSelections. Two time selections can be used,
 * closed items and opened items. Closed is a selection
 * that is probably not in use any more by the analyzer. Opened is an
 * item in use with same resolution as closed item. 
 * Normally closed items will be checked since these analyzer items can
 * be attached to a certain priority and saved to storage.
 */
public class TaskTimeSelection extends Task
{
	ManagerAnalyzerContext context;
	TimeSelection closed;
	TimeSelection opened;

	/**
	 * Subclasses pass one or both selections: store leaves opened null, and both cleanups leave
	 * closed null.
	 */
	public TaskTimeSelection(int priority, long time, ManagerAnalyzerContext context, TimeSelection closed, TimeSelection opened)
	{
		super(priority, time);
		this.context = context;
		this.closed = closed;
		this.opened = opened;
	}
	
	public String toString()
	{
		// context must be non-null here; a null selection is left out of the text.
		return super.toString() + ":" + context.getName() + ":" + (closed != null ? closed.toString() : "") + (opened!=null ? "," +opened.toString() : "");
	}
}
