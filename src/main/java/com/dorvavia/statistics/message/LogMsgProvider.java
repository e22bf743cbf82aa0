package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsg;

public interface LogMsgProvider {
    /**
     * Negative, so these sentinels never clash with real millisecond times. NOW means the current
     * clock and ETERNITY means no upper bound.
     */
    public static final long NOW = -1;
    public static final long ETERNITY = -2;
    
    /**
     * Returns the next message from the provider.
     *
     * @return the next message or null if no more messages are available
     */
    public LogMsg getMsg();

    public boolean moreMessages();
    public void stop();
}
