package com.dorvavia.statistics.message.logging;

import java.util.Iterator;

/**
 * Computes derived field values of log messages.
 */
public interface LogMsgComputer
{
    /** The message types, as Strings, that this computer handles. */
    public Iterator getTypes();

    /** The name of this computer. */
    public String getName();

    /**
     * Computes the value of the named field for the message.
     *
     * @throws NoSuchFieldException if the field cannot be computed
     */
    public Object compute(String fieldname, LogMsg msg) throws NoSuchFieldException;
}
