/*
 * Accepts log messages pushed in one at a time.
 */
package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsg;

public interface LogMsgReceiver {
    /** one-shot message */

    public abstract void putMsg(LogMsg msg);
}
