package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A thin group: the bins of one selection by String key, in the order the
 * keys were first set. The server fills one to send it; the thin client reads
 * one from the reply.
 */
public class ThinTimeBinGroupImpl implements ThinTimeBinGroup
{
    /** The context the group belongs to; null on the server. */
    protected ThinAnalyzerContextImpl context;
    protected TimeSelection selection;
    protected boolean closed;
    protected long serverTime;
    /** The keys, in the order they were first set. */
    protected Vector keys = new Vector();
    /** ThinTimeBin by key. */
    protected Hashtable bins = new Hashtable();

    /**
     * @param context the context the group belongs to, or null
     * @param selection the time selection of the group
     * @param closed true when no more data will be added to the group
     * @param serverTime when the group was created on the server that holds it
     */
    public ThinTimeBinGroupImpl(ThinAnalyzerContextImpl context, TimeSelection selection, boolean closed,
        long serverTime)
    {
        this.context = context;
        this.selection = selection;
        this.closed = closed;
        this.serverTime = serverTime;
    }

    public TimeSelection getTimeSelection()
    {
        return selection;
    }

    public boolean isClosed()
    {
        return closed;
    }

    /**
     * The creation time of the group on the server that holds it, the same
     * as {@link #getServerCreateTime()}: a thin group is a copy, and the copy
     * carries the original's time.
     */
    public long getCreateTime()
    {
        return serverTime;
    }

    public long getServerCreateTime()
    {
        return serverTime;
    }

    public synchronized int getKeyCount()
    {
        return keys.size();
    }

    /** Enumerates the keys as they were when called. */
    public synchronized Enumeration enumerateKeys()
    {
        return ((Vector) keys.clone()).elements();
    }

    public synchronized ThinTimeBin getThinTimeBin(String key)
    {
        return (ThinTimeBin) bins.get(key);
    }

    /**
     * Sets the bin of a key, replacing any bin it had. Closed groups take bins
     * too, so a closed group can be filled after it is created.
     */
    public synchronized void setThinTimeBin(String key, ThinTimeBin bin)
    {
        if (bins.put(key, bin) == null)
        {
            keys.addElement(key);
        }
    }
}
