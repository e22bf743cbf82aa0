package com.dorvavia.statistics.message;

import com.dorvavia.statistics.time.TimeResolution;

import java.io.IOException;

/**
 * Functions for a server log store, such as selecting messages or setting
 * time limits for archiving.
 */

public interface LogMsgStore
{
    /**
     * Provider over all stored messages.
     */
    public LogMsgProvider getMessages();
        
    /**
     * fromTime and toTime are millisecond times, in the same units as LogMsg.getTime. The returned
     * provider reads only that range.
     */
    public LogMsgProvider selectMessages(long fromTime, long toTime) throws IOException;
      
    /**
     * Remove messages older than ageLimit in milliseconds. 
     */
    public void setRemovalAgeLimit(long ageLimit);

    /**
     * Archive messages older than ageLimit in milliseconds. 
     */
    public void setArchivalAgeLimit(long ageLimit);

   /**
     * Set rotation frequency to a TimeResolution.
     */
    public void setRotationFrequency(TimeResolution rotationFrequency);

}
