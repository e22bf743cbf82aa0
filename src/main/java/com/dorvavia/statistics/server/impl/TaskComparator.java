package com.dorvavia.statistics.server.impl;

import java.util.Comparator;

/**
 * Orders tasks so that TreeMap.lastKey is the highest priority and, within a priority, the
 * earliest time.
 */
public class TaskComparator implements Comparator
{
	public int compare(Object a, Object b)
	{
		Task ta = (Task)a;
		Task tb = (Task)b;
		
		// more prio is more important, it will be dealt with first
		// So more prio is returned as more to be last in the treemap (the queue takes the last key)
		int d = ta.getPriority() - tb.getPriority();
		if (d != 0)
		{
			return d;
		}
		
		// later time means later task, so more time is returned as less
		// and placed earlier in the treemap, to be taken later
		long td = tb.getTime() - ta.getTime();
		// Only -1 or 1 is returned, so the long difference is never narrowed to an int.
		if (td < 0)
		{
			return -1;
		}
		else if (td > 0)
		{
			return 1;
		}

        // here priority and time are the same
        if (a.equals(b))
        {
            // Only equal tasks compare as 0; otherwise a TreeMap would treat distinct tasks as one
            // key and keep just one.
            return 0;
        }

		// if still same, return rest of hashcode, as a fallback to separate them 
		return a.hashCode() - b.hashCode();
	}
}
