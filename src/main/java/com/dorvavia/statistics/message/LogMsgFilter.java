/*
 * Predicate that decides whether a log message passes.
 */
package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsg;

public interface LogMsgFilter {
    public boolean accept(LogMsg msg);
}
