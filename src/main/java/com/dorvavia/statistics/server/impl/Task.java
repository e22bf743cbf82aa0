package com.dorvavia.statistics.server.impl;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The baseclass of a Task which is arranged in a TaskQueue. Tasks are always granted to be run
 * by the manager internal thread or when shutting down by the server start thread.
 */
public class Task
{
	int priority;
	
	long time;

	public Task(int priority, long time)
	{
		this.priority = priority;
		this.time = time;
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	public long getTime()
	{
		return time;
	}

	/**
	 * Does nothing by default; subclasses override it with their work.
	 */
	public void service() throws Exception
	{
		// Empty
	}
	
	public String toString()
	{
		// A new formatter on each call avoids sharing a SimpleDateFormat, which is not
		// thread-safe. The output shows hours, minutes and milliseconds with no date.
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH':'mm'.'S");

		return this.getClass().getName() + ": prio=" + priority + "-time=" + timeFormat.format(new Date(time));
	}
}
