package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsgConsumer;

import java.io.IOException;

/** Interface for listening for log messages, taking care of handling
 * opening/closing of the log stream.
 *
 * All log message listeners should be runnable (have a run() method) */

public interface LogMsgListener extends Runnable {
    /** Set the log message consumer which this listener should feed into */

    public void setConsumer(LogMsgConsumer consumer);

    /** Start the listener, completely async
     *
     * @throws IOException if we can't start the listener
     */

    public void start() throws IOException;

    /** Stops the listener if it was running */

    public void stop();

    /** true if the listener is currently running */

    public boolean isRunning();
}
