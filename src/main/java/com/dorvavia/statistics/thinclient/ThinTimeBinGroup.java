package com.dorvavia.statistics.thinclient;

import com.dorvavia.statistics.time.TimeSelection;

import java.util.Enumeration;

/**
 * The thin view of a time bin group: the bins of one time selection, keyed by
 * Strings.
 */
public interface ThinTimeBinGroup
{
    /** The time selection of the group. */
    public TimeSelection getTimeSelection();

    /** True when no more data will be added to the group. */
    public boolean isClosed();

    /** When the group was created, in ms from 1970-01-01 0:00. */
    public long getCreateTime();

    /** When the group was created on the server that holds it. */
    public long getServerCreateTime();

    /** The number of keys. */
    public int getKeyCount();

    /** Enumerates the keys. */
    public Enumeration enumerateKeys();

    /** The bin of a key, or null if there is none. */
    public ThinTimeBin getThinTimeBin(String key);
}
