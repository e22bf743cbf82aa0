package com.dorvavia.statistics.message.logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * A log message: a time, a type and any number of named fields.
 */
public interface LogMsg
    extends Serializable
{
    /** Time of the message in ms from 1970-01-01 0:00. */
    public long getTime();

    /** Type of the message, such as "URL_REQUEST" or "CLF". */
    public String getType();

    /**
     * Gets a field by name. A field set to null gives null.
     *
     * @throws NoSuchFieldException if the field was never set
     */
    public Object getField(String name) throws NoSuchFieldException;

    /**
     * Gets a field by name as a String (null stays null).
     *
     * @throws NoSuchFieldException if the field was never set
     */
    public String getFieldAsString(String name) throws NoSuchFieldException;

    /** Replaces the contents of this message with what <tt>write</tt> wrote. */
    public void read(DataInputStream dis) throws IOException;

    /** Writes the time, the type and the fields of this message. */
    public void write(DataOutputStream dos) throws IOException;
}
