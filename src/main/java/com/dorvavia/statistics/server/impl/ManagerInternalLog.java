package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.time.TimeSelection;

/**
 * This interface is used to do an internal logging from an analyzer.
 * It is to not break the rules, tampering with the concurrency handling and priority
 * queue handling of a normal log request message.
 */
public interface ManagerInternalLog
{
	/**
	 * Overload taking a ready LogMsg; like the other overload, it avoids the normal request
	 * queueing described above.
	 */
	public void internalLog(LogMsg logMsg);
	
    /**
     * Log a manager log.
     * This is not indexed by resolution or anything, since it's for special purpose messages.
     * @param type The special type of the message (like Analyzer).
     * @param message The message
     * @param ts The timsestamp (normally created by new TimeSelection().getStartTime().
     */
    public void internalLog(String type, String message, TimeSelection ts);
}
