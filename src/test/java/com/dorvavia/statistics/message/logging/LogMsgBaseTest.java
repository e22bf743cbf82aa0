/*
 * Round-trips one LogMsgBase through write and read over an in-memory byte stream. It checks that
 * the time, the type and a string, an Integer and a null field all come back, and that a name that
 * was never set still raises NoSuchFieldException.
 */
package com.dorvavia.statistics.message.logging;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The binary form of LogMsgBase.
 */
public class LogMsgBaseTest
{
    @Test
    public void writeReadKeepsStringIntegerAndNull()
        throws Exception
    {
        // The field set to null still counts as set after the round trip: getField("n") returns
        // null, while getField("never") throws.
        LogMsgBase msg = new LogMsgBase(1064452176632L, "URL_REQUEST");
        msg.setFieldInternal("s", "text");
        msg.setFieldInternal("i", Integer.valueOf(42));
        msg.setFieldInternal("n", null);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        msg.write(new DataOutputStream(bos));

        LogMsgBase copy = new LogMsgBase();
        copy.read(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
        assertEquals(1064452176632L, copy.getTime());
        assertEquals("URL_REQUEST", copy.getType());
        assertEquals("text", copy.getField("s"));
        assertEquals(Integer.valueOf(42), copy.getField("i"));
        assertNull(copy.getField("n"));
        try
        {
            copy.getField("never");
            fail("never set");
        }
        catch (NoSuchFieldException expected)
        {
        }
    }
}
