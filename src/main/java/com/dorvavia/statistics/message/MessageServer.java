package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsg;

/** Communication module for log messages.
 */

public interface MessageServer {
    /**
     * Writes to the message store, as distinct from message, which passes the message to
     * analyzers.
     */
    public void store(LogMsg m);

    /** process a message - hand it over to the analyzers */

    public void message(LogMsg m);

    /** get messages from analyzers. This is NOT a function that appends messages
     * to the persistent store, but rather a function that facilitates communication
     * between analyzers.
     *
     * @return true if success, false if the message cannot be enqueued for some reason
     */

    public boolean enqueueMessage(LogMsg m);


    /**
     * The store that holds messages for selection by time, archival and removal.
     */
    public LogMsgStore getMessageStore();


    /** true if we are up and running at the moment */
    public boolean isRunning();
}
