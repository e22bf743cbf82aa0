package com.dorvavia.statistics.server.impl;

import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A queue that keeps the tasks in order dependent of a compare method
 * (defined in TaskComparator). The class is synchronized so 
 * different parties in the application can use it concurrently. 
 */
public class TaskQueue
{
	protected static final String CLASS = TaskQueue.class.getName(); 
	protected static final Logger logger = Logger.getLogger(CLASS);

	protected TreeMap queue = new TreeMap(new TaskComparator());

	public synchronized void insert(Task task)
	{
        // The logged size is taken before the insert.
        logger.logp(Level.FINEST, CLASS, "addTask", "Adding task", new Object[] {task, new Integer(queue.size())});
		// We use task as key, or else the task will not be considered as
		// unique (even if unique task classes) since they might take same position.
		queue.put(task, task);
	}
	
	public synchronized Task next()
	{
		try
		{
			// By TaskComparator, the last key is the highest priority and, within a priority, the
			// earliest time.
			Task t = (Task)queue.lastKey();
			queue.remove(t);            
            logger.logp(Level.FINEST, CLASS, "next", "Removing task", new Object[] {t, new Integer(queue.size())});
			return t;
		}
		catch (NoSuchElementException e)
		{
			// An empty queue gives null instead of an exception, so callers can loop until null.
			return null;
		}
	}

	public synchronized int length()
	{
		return queue.size();
	}

	public static void main(String argv[])
	{
		TaskQueue q = new TaskQueue();
		// Expected output order is 200 0, 200 1, 150 0, 100 0, 50 0: equal priorities take the
		// earlier time first.
		q.insert(new Task(100, 0));
		q.insert(new Task(200, 0));
		q.insert(new Task(50, 0));
		q.insert(new Task(150, 0));
		q.insert(new Task(200, 1));
		
		Task t;
		
		while ((t = q.next()) != null)
		{
			System.out.println(t.getPriority() + " " + t.getTime());
		}
	}

    public synchronized String toString()
    {
    	String asString = null;
    	
        // Above 10 tasks only the size is printed, which keeps log lines short.
        if (queue.size() > 10)
        {
            asString = "[TaskQueue: length=" + queue.size() + "]";
        }
        else
        {
            asString = "[TaskQueue: length=" + queue + "]";
        }

        return asString;
    }

}
