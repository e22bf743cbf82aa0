package com.dorvavia.statistics;

import com.dorvavia.statistics.thinclient.ThinTimeBin;

/**
 * This is a simple TimeBin, containing any number of 
 * integers. One may extend it in other ways and hence you have
 * the noble freedom of doing:
 * <pre>
 * <code>
 * public class TimeBinTwoIntegers
 * extends TimeBinIntArray
 * {
 *  public TimeBinTwoIntegers()
 *  {
 *  	super (2);
 *  }
 * 
 *  public int getInt0()
 *  {
 * 	    return super.get (0);
 *  }
 * 
 * 	public int getInt1()
 *  {
 *  	return super.get (1);
 *  }
 *  
 *  public void increaseInt0 (int i)
 *  {
 *      super.add (0, i);
 *  }
 * 
 *  public void increaseInt1 (int i)
 *  {
 *      super.add (1, i);
 *  }
 * }
 * 
 * </code>
 * </pre>
 * ...or whatever is motivated to facilate handling.
 */
public class TimeBinIntArray
    implements TimeBin, ThinTimeBin
{
    static final long serialVersionUID = 4008248835869025436L;
    
    public int[] value;
    
    public TimeBinIntArray (int n)
    {
        // n fixes the field count for this bin and for every bin made by create(). With n = 0,
        // describe() fails.
        value = new int[n];
    }
    
    /** Set int value. */
    public void set (int index, int v)
    {
        value[index] = v;
    }

    /** Get int value. */
    public int get (int index)
    {
        return value[index];
    }
    
    /** Increment int value. */
    public void add (int index, int v)
    {
        value[index] += v;
    }
    
    /** Instantiates an empty timebin of the type. */
    public TimeBin create()
    {
        // Keeps the length, so add() between bins made by create() covers every index.
        return new TimeBinIntArray (value.length);
    }
    
    /**
     * During initialization, the source timebin is emptied or initialized
     * with data from those parts of the system that are not being handled
     * by the UpdateChain.
     */
    public void transfer (TimeBin source)
    {
    }
    
    /** Add the data. */
    public void add (TimeBin source)
    {
        TimeBinIntArray src = (TimeBinIntArray) source;
        // Adds over the shorter length and ignores the rest. For example, [1,2,3] plus [10,20]
        // gives [11,22,3].
        for (int i = 0; (i < value.length) && (i < src.value.length); ++i)
        {
            value [i] += src.value [i];
        }
    }
    
    /**
     * Informs the timebin where a particular point in time is located.
     * @param time time in ms from 1970-01-01 0:00
     */
    public void informNow(long time)
    {
    }
    
    /**
     * Asks the timebin if a transfer of values from the current system
     * or the procural bins is necessary. In case a transfer is necessary,
     * the method should return true.
     */
    public boolean needTransfer(long time)
    {
        return false;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < value.length; ++i)
        {
            if (i > 0)
            {
                buf.append (" ");
            }
            
            buf.append (String.valueOf (value[i]));
        }
        
        return buf.toString();
    }
    
    /** 
     * Overridable, but by default returns the first value.
     */
    public String describe()
    {
        // Requires at least one element.
        return String.valueOf (value[0]);
    }
    
    /**
     * Get field names.
     */
    public String[] getFieldNames()
    {
        String[] names = new String[value.length];
        for (int i = 0; i < names.length; ++i)
        {
            // Names run from "int0" to "int" + (n-1), the form getField and setField parse.
            names[i] = "int" + i;
        }
        return names;
    }
    
    /** Gets a timebin field by name, represented as a String. */        
    public String getField(String fieldName)
    {
        int i = 0;
        // "int2" reads index 2. "int" alone, or a name not starting with "int", reads index 0. A
        // non-numeric suffix throws NumberFormatException, and an out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        if ((fieldName.startsWith ("int")) && (fieldName.length() > 3))
        {
            i = Integer.parseInt (fieldName.substring (3));
        }
        return String.valueOf (value [i]);
    }
    
    /** (Re)sets a timebin field by name, represented as a String. */
    public void setField(String fieldName, String v)
    {
        try
        {
            int i = 0;
            // Unlike getField, a name without a numeric suffix changes nothing. Parse and index
            // errors are ignored silently.
            if ((fieldName.startsWith ("int")) && (fieldName.length() > 3))
            {
                i = Integer.parseInt (fieldName.substring(3));
                set (i, Integer.parseInt (v));
            }
        }
        catch (Exception e)
        {
            // Do nothing
        }
    }
}
