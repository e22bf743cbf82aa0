package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.statistics.thinclient.ThinTimeBin;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A thin bin: String fields by name, in the order they were first set.
 */
public class ThinTimeBinImpl implements ThinTimeBin
{
    /** The field names, in the order they were first set. */
    protected Vector names = new Vector();
    /** String value by field name. */
    protected Hashtable values = new Hashtable();

    /** Creates a bin without fields. */
    public ThinTimeBinImpl()
    {
    }

    /**
     * Creates a bin holding the set fields of source.
     *
     * @param source the bin to copy, or null for a bin without fields
     */
    public ThinTimeBinImpl(ThinTimeBin source)
    {
        if (source != null)
        {
            String[] fieldNames = source.getFieldNames();
            for (int i = 0; i < fieldNames.length; i++)
            {
                setField(fieldNames[i], source.getField(fieldNames[i]));
            }
        }
    }

    public synchronized String[] getFieldNames()
    {
        return (String[]) names.toArray(new String[names.size()]);
    }

    /** Gives the value of a field, or null when it is not set. */
    public synchronized String getField(String fieldName)
    {
        return (String) values.get(fieldName);
    }

    /** Sets a field; a null value unsets it. */
    public synchronized void setField(String fieldName, String value)
    {
        if (value == null)
        {
            if (values.remove(fieldName) != null)
            {
                names.removeElement(fieldName);
            }
        }
        else if (values.put(fieldName, value) == null)
        {
            names.addElement(fieldName);
        }
    }
}
