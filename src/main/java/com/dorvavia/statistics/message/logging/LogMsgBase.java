package com.dorvavia.statistics.message.logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A log message holding its time, type and named fields in memory. Fields keep the order in
 * which they were first set.
 */
public class LogMsgBase
    implements LogMsg
{
    static final long serialVersionUID = 3920758104321907413L;

    /** Value tags of the binary form written by <tt>write</tt>. */
    protected static final byte NULL = 0;
    protected static final byte STRING = 1;
    protected static final byte INTEGER = 2;

    protected long time;
    protected String type;
    /** Field name to value; a name mapped to null is a field set to null. */
    protected Map fields = new LinkedHashMap();

    /**
     * An empty message with time 0 and no type, for example to be filled by <tt>read</tt>.
     */
    public LogMsgBase()
    {
    }

    /**
     * @param time time in ms from 1970-01-01 0:00
     */
    public LogMsgBase(long time, String type)
    {
        this.time = time;
        this.type = type;
    }

    /** A message of the given type, timed now. */
    public LogMsgBase(String type)
    {
        this(System.currentTimeMillis(), type);
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    /** Sets (or replaces) a field; null is a valid value. */
    public void setFieldInternal(String name, Object value)
    {
        fields.put(name, value);
    }

    /** Gets a field, or null when it was never set or was set to null. */
    public Object getFieldOrNull(String name)
    {
        return fields.get(name);
    }

    public Object getField(String name)
        throws NoSuchFieldException
    {
        if (!fields.containsKey(name))
            throw new NoSuchFieldException(name);
        return fields.get(name);
    }

    public String getFieldAsString(String name)
        throws NoSuchFieldException
    {
        Object value = getField(name);
        return value == null ? null : value.toString();
    }

    /**
     * Writes the time as a long, the type as a value, the field count as an int, then the name
     * (UTF) and value of each field. A value is a tag byte: NULL alone, STRING then UTF, INTEGER
     * then int. Any other value is written as the STRING of its toString.
     */
    public void write(DataOutputStream dos)
        throws IOException
    {
        dos.writeLong(time);
        writeValue(dos, type);
        dos.writeInt(fields.size());
        for (Iterator i = fields.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)i.next();
            dos.writeUTF((String)entry.getKey());
            writeValue(dos, entry.getValue());
        }
    }

    /** Replaces the time, type and fields of this message with what <tt>write</tt> wrote. */
    public void read(DataInputStream dis)
        throws IOException
    {
        time = dis.readLong();
        type = (String)readValue(dis);
        fields.clear();
        for (int n = dis.readInt(); n > 0; n--)
        {
            String name = dis.readUTF();
            fields.put(name, readValue(dis));
        }
    }

    protected static void writeValue(DataOutputStream dos, Object value)
        throws IOException
    {
        if (value == null)
        {
            dos.writeByte(NULL);
        }
        else if (value instanceof Integer)
        {
            dos.writeByte(INTEGER);
            dos.writeInt(((Integer)value).intValue());
        }
        else
        {
            dos.writeByte(STRING);
            dos.writeUTF(value.toString());
        }
    }

    protected static Object readValue(DataInputStream dis)
        throws IOException
    {
        byte tag = dis.readByte();
        switch (tag)
        {
        case NULL:
            return null;
        case STRING:
            return dis.readUTF();
        case INTEGER:
            return Integer.valueOf(dis.readInt());
        default:
            throw new IOException("Unknown value tag " + tag);
        }
    }

    /** Time in ms, type and fields, e.g. "1064452176632 URL_REQUEST {id=7, userid=u}". */
    public String toString()
    {
        return time + " " + type + " " + fields;
    }
}
