package com.dorvavia.statistics.message.logging;

/**
 * Takes log messages, one at a time, for example from a LogMsgPipe.
 */
public interface LogMsgConsumer
{
    public void message(LogMsg msg);
}
