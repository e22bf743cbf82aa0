package com.dorvavia.statistics;

import com.dorvavia.statistics.thinclient.ThinTimeBin;

/**
 * This is a simple TimeBin, containing only an integer.
 */
public class TimeBinInt
    implements TimeBin, TimeBinDataExtractor, ThinTimeBin
{
    static final long serialVersionUID = 2216776175666912691L;
    
    int value;
    
    /** Set int value. */
    public void set (int v)
    {
        value = v;
    }
    
    /** Get int value. */
    public int get()
    {
        return value;
    }
    
    /**
     * Reads from the argument when it is a TimeBinInt. Any other extractor is left to extract from
     * itself. Otherwise this bin's own value is returned, not the argument's.
     */
    public Number extractData(TimeBin timeBin) 
    {
        if (timeBin instanceof TimeBinInt)
        {
            return
                    new Integer (((TimeBinInt)timeBin).get());
        } 
        else if (timeBin instanceof TimeBinDataExtractor)
        {
        	return
        		((TimeBinDataExtractor)timeBin).extractData(timeBin);
        }
        else
        {
            return new Integer (get());
        }
    }
    

    /** Increment int value. */
    public void add (int v)
    {
        value += v;
    }
    
    /** Increment int value. */
    public void increment()
    {
        ++value;
    }
    
    /** Instantiates an empty timebin of the type. */
    public TimeBin create()
    {
        return new TimeBinInt();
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
        // source must be a TimeBinInt, otherwise a ClassCastException is thrown. The sum wraps on
        // int overflow.
        TimeBinInt src = (TimeBinInt) source;
        value += src.value;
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
        return String.valueOf (value);
    }
    
    public String[] getFieldNames()
    {
        return new String[] {"int0"};
    }
    
    /** Gets a timebin field by name, represented as a String. */        
    public String getField(String fieldName)
    {
        // Only one field exists, so every name returns the value.
        return String.valueOf (value);
    }
    
    /** (Re)sets a timebin field by name, represented as a String. */
    public void setField(String fieldName, String value)
    {
        // Unknown names and unparsable values leave the value unchanged without any error.
        try
        {
            if ("int0".equals (fieldName))
            {
                set (Integer.parseInt (value));
            }
        }
        catch (Exception e)
        {
            // Do nothing
        }
    }

}
