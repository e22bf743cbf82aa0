package com.dorvavia.statistics;

/** 
 * Pair of TimeBin and the key it is located at.
 * Used as a utility for e.g. sorting a number of key-situated TimeBins.
 * The tuple is static and lacks method, to foster convenience. 
 * 
 */
public class KeyedTimeBin
{
    /** The key. */
    public Object key;
    /** The bin. */
    public TimeBin bin;
    
    /** Creates a KeyedTimeBin with the specified key and bin. */
    public KeyedTimeBin (Object key, TimeBin bin)
    {
        // Stored as given, with no null checks. Both fields stay publicly mutable.
        this.key = key;
        this.bin = bin;
    }
}
