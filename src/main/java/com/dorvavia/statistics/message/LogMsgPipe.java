/*
 * Runnable that pulls messages from a LogMsgProvider and hands each one to a LogMsgConsumer. It
 * ends when the provider returns null, when stop clears the running flag, or when delivery throws.
 * Consumer calls hold the pipe's monitor, the same lock that stop and start take.
 */
package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgConsumer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogMsgPipe
    implements Runnable
{
    protected final static String CLASS = LogMsgPipe.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    AtomicBoolean running;
    LogMsgProvider provider;
    LogMsgConsumer consumer;

    public LogMsgPipe(LogMsgProvider provider, LogMsgConsumer consumer)
    {
        this.provider = provider;
        this.consumer = consumer;
        running = new AtomicBoolean(true);
    }
  
    public void run()
    {
        try {
            LogMsg nextMessage;
            // running is checked before each getMsg, so stop takes effect after at most the
            // current message, though a blocking getMsg still delays it.
            while (running.get() && ((nextMessage = provider.getMsg()) != null)) {
                synchronized (this) {
                    if (logger.isLoggable(Level.FINEST))
                        logger.logp(Level.FINEST, CLASS, "run", "Piping message", new Object[] { nextMessage, consumer });
                    consumer.message(nextMessage);
                }
            }
        } catch (Throwable t) {
            logger.logp(Level.SEVERE, CLASS, "run", t.toString(), t);
        } finally {    
            logger.logp(Level.INFO, CLASS, "run", "Shutting down");
            running.set(false);
        }
    }

    public synchronized void stop() {
        running.set(false);
    }

    /**
     * Setting the flag does not resume a run that has already returned, and run never waits on
     * this monitor for notify to wake it.
     */
    public synchronized void start() {
        running.set(true);
        notify();
    }

    public boolean isRunning() {
        return running.get();
    }

}
