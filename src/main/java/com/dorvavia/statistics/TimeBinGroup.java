package com.dorvavia.statistics;

import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;

import java.io.Serializable;
import java.util.Set;

/**
 * Container for several TimeBins, for whatever purpose. This is a plain
 * container, but if used as a result in a GUI component, there should be 
 * more than one counter in it. For the analyzer and manager to regard
 * a particular group as a timegroup, the TimeBinGroup must be stored 
 * with a TimeSelection.
 * 
 */
public interface TimeBinGroup
    extends ThinTimeBinGroup
{
	/**
	 * Three distinct origin codes, 0 to 2, matching the memory, persistent and remote sources
	 * reported by the is...Source queries.
	 */
	public static final int SOURCE_MEMORY   = 0;
	public static final int SOURCE_PERSISTENT  = 1;
    public static final int SOURCE_REMOTE   = 2;

    /**
     * Get the time anchor of the container.
     */
    public long getStartTime();
    
    /**
     * Get the specified TimeBin keyed by <tt>key</tt>.
     *
     * @param key index on which to store / retrieve the time bin.
     * @return the time bin or <tt>null</tt> if no such bin exists
     */
    public TimeBin getTimeBin (Object key);

    /**
     * Put a timebin with the specified key. If the container
     * already holds a TimeBin with this key, it is overwritten.
     *
     * @param key index on which to store / retrieve the time bin.
     */
    public void putTimeBin (Object key, TimeBin timeBin);

    /**
     * Get the key set for this time bin group.
     */
    public Set getKeySet();
    
    /**
     * Put a scratchpad element in the time bin group.
     * 
     * @param key is a string identifier, by chance of your choice
     * @param value is anything serializable
     */
    public void putScratchpad(String key, Serializable value);
    
    /**
     * Gets a scratchpad element by its <tt>key</tt>.
     */
    public Object getScratchpad(String key);
    
    /**
     * Get rid of an entry.
     */
    public void removeScratchpad(String key);

    /**
     * Empties the scratchpad.
     */
    public void clearScratchpad();

    /**
     * Copies the scratchpad of the source time bin group into this.
     */
    public void copyScratchpad (TimeBinGroup source);
    
    /**
     * Tells if the object originates from persistent storage.
     */
    public boolean isPersistentSource ();
    
    /**
     * Tells if the object is fetched from another node on the network.
     */
    public boolean isRemoteSource ();
    
    /**
     * Tells if the object is held in memory.
     */
    public boolean isMemorySource ();
    
    /**
     * Clones this TimeBinGroup into a detached copy.
     * Any interior structure of the time bins is not cloned into a new reference
     * intentionally, but their correspondent TimeBin.create() method will be used
     * to generate an empty substitute TimeBin in the copied TimeBinGroup.
     */
    public Object clone();
    
    /**
     * Gets the contents of the TimeBinGroup as an array of KeyedTimeBins.
     */
    public KeyedTimeBin[] getKeyTimeBins();
}
