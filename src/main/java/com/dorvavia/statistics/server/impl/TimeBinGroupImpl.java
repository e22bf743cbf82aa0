package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.KeyedTimeBin;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds the time bins of one time selection, keyed by any object, together with a scratchpad of
 * named values, a closed flag and a source code. Methods that change the bins or the scratchpad
 * lock on the group itself.
 */
public class TimeBinGroupImpl
	implements TimeBinGroup, Comparable<TimeBinGroup>, Serializable
{
    static final long serialVersionUID = -9217207634179805126L;

    protected TimeSelection timeSelection;
    protected Map timeBins;
    
    /** Open means that this timegroup is not to be considered definitive, i.e. more
        data can be added to it even though it is in for example LONG storage. Closed 
        means that all bins it will contain have been added. */
    protected boolean isClosed;

    /** 0 = Memory - not stored persistent or transfered over network.
        1 = Persistent - was loaded from persistent storage.
        2 = Remote - was transfered from remote server.
     */
    protected int source;
    protected HashMap scratchpad;
    protected long createTime;
    
    /**
     * The map is used as given, not copied. Its type decides how clone and getKeySet copy keys. A
     * new group is open, has memory source, has an empty scratchpad and is stamped with the
     * current time.
     */
    TimeBinGroupImpl(TimeSelection selection, Map timeBins) {
        this.timeSelection = selection;
        this.timeBins = timeBins;
        this.isClosed = false;
        this.source = SOURCE_MEMORY;
        this.scratchpad = new HashMap();
        this.createTime = System.currentTimeMillis(); 
    }

    public TimeBinGroupImpl(TimeSelection selection) {
        this(selection, new HashMap());
    }
    
    public TimeBinGroupImpl(TimeResolution resolution, long startTime) {
        this(new TimeSelection(resolution, startTime));
    }

    /**
     * Keys are kept in a TreeMap with this comparator, so key sets and getKeyTimeBins come out in
     * comparator order.
     */
    public TimeBinGroupImpl(TimeSelection selection, Comparator comparator) {
        this(selection, new TreeMap(comparator));
    }

    /**
     * Clone of a group yields a group with a shallow copy of the bin map
     * (the timebins themselves are shared), a copy of the scratchpad and
     * the same closed state and source as this group.
     */
    public Object clone() {
        synchronized (this) {
            TimeBinGroupImpl copy;
            // Cloning a HashMap or TreeMap keeps its type, and a TreeMap keeps its comparator. Any
            // other map type is rebuilt into a HashMap by copying the entries.
            if (timeBins instanceof HashMap) {
                copy = new TimeBinGroupImpl(
                    timeSelection, (HashMap) ((HashMap) timeBins).clone());
            } else if (timeBins instanceof TreeMap) {
                copy = new TimeBinGroupImpl(
                    timeSelection, (TreeMap) ((TreeMap) timeBins).clone());                
            } else {
                copy = new TimeBinGroupImpl(timeSelection);
                // The copy is still open here, so putTimeBin accepts every bin. The closed state
                // is copied only after this loop; copying it first would drop all bins from a
                // closed group's copy.
                Iterator i = getKeySetInternal().iterator();
                while (i.hasNext()) {
                    Object key = i.next();
                    copy.putTimeBin(key,getTimeBin(key));
                }
            }
            copy.scratchpad = (HashMap) this.scratchpad.clone();
            copy.isClosed = this.isClosed;
            copy.source = source;
            return copy;
        }
    }

    /* Since there is an option to NOT synchronize when using a HashMap
       timeBins map, but the TimeBinGroupImpl methods are, TimeBinGroupImpls
       should always be serialized in the same way they are cloned.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        // The group lock keeps the bins and the scratchpad from changing while the default fields
        // are written, the same locking that clone uses.
        synchronized  (this) {
            out.defaultWriteObject();
        }
    }
    
    /** @see TimeBinGroup#getCreateTime() */
    public long getCreateTime() {
        return createTime;
    }

    protected void setCreateTime(long time) {
        createTime = time;
    }
    
    public long getServerCreateTime() {
        return getCreateTime();
    }
    
    public TimeSelection getTimeSelection() {
        return timeSelection;
    }
    
    protected void setTimeSelection(TimeSelection sel) {
        timeSelection = sel;
    }
    
    public synchronized void putScratchpad(String name, Serializable value) {
        scratchpad.put(name, value);
    }
        
    public synchronized Object getScratchpad(String name) {
        return scratchpad.get(name);
    }
        
    public synchronized void removeScratchpad(String name) {
        scratchpad.remove(name);
    }
    
    public synchronized void clearScratchpad() {
        scratchpad.clear();
    }

    /**
     * This replaces the scratchpad rather than merging into it. The values are shared with the
     * source group. The source must be a TimeBinGroupImpl, or the cast fails.
     */
    public synchronized void copyScratchpad(TimeBinGroup source) {
        scratchpad
            = (HashMap) ((TimeBinGroupImpl)source).scratchpad.clone();
    }
    
    /** @see Comparable */
    public int compareTo(TimeBinGroup tbg) {
        return timeSelection.compareTo(tbg.getTimeSelection());
    }

    public long getStartTime() {
        return timeSelection.getStartTime();
    }        

    public TimeBin getTimeBin(Object key) {
        return (TimeBin) timeBins.get(key);
    }
    
    /**
     * A closed group silently ignores both puts and removals. A null bin removes the key.
     */
    public synchronized void putTimeBin(Object key, TimeBin timeBin) {
        if (isClosed) {
            return;
        }
        if (timeBin == null) {
            timeBins.remove(key);
        } else {
            timeBins.put(key, timeBin);
        }
    }

    /**
     * Returns null both when the key is missing and when the bin there is not a ThinTimeBin.
     */
    public ThinTimeBin getThinTimeBin(String key) {
        TimeBin bin = getTimeBin(key);
        if (bin == null) {
            return null;
        }
        if (!(bin instanceof ThinTimeBin)) {
            return null;
        }
        
        return (ThinTimeBin) bin;
    }
    
    public synchronized void setThinTimeBin(String key, ThinTimeBin bin) {
        if (isClosed) {
            return;
        }
        
        if (bin == null) {
            timeBins.remove(key);
        } else {
            timeBins.put(key, bin);
        } 
    }

    /**
     * For a HashMap or TreeMap this returns the keys of a shallow clone, so callers can iterate
     * while bins are added. For any other map type it returns the live key set.
     */
    public synchronized Set getKeySet() {
        if (timeBins instanceof HashMap)
        {
            return ((HashMap) ((HashMap) timeBins).clone()).keySet();
        }
        else if (timeBins instanceof TreeMap)
        {
            return ((TreeMap) ((TreeMap) timeBins).clone()).keySet();
        }
        else
        {
            return timeBins.keySet();
        }
    }

    /**
     * The Vector holds its own copy of the keys, so later puts do not affect the enumeration.
     */
    public Enumeration enumerateKeys() {
        /* No point in trying anything stupid like creating the 
           enumerator from the hashtable - the helper vector will
           do.
         */
        Vector helper = new Vector();
        helper.addAll(getKeySet());
        return helper.elements();
    }
    
    /**
     * This is the live key view, neither copied nor locked. Iterating it while bins are put can
     * throw ConcurrentModificationException.
     */
    public Set getKeySetInternal() {
        return timeBins.keySet();
    }
    
    /**
     * The keys are read under the lock, and each pair holds the bin present at that moment.
     */
    public synchronized KeyedTimeBin[] getKeyTimeBins() {
        Object[] keys = timeBins.keySet().toArray();
        KeyedTimeBin[] keyedBins = new KeyedTimeBin[keys.length];
        for (int i = 0; i < keyedBins.length; i++) {
            keyedBins[i] = new KeyedTimeBin(keys[i], getTimeBin(keys[i]));
        }
        return keyedBins;
    }

    public int getKeyCount() {
        return timeBins.size();
    }

    /** 
     *  After a group is closed, no entries can be added to the group. Closed
     *  cannot be reversed. This means that the group cannot be extended. 
     */
    protected void close() {
        this.isClosed = true;
    }

    public boolean isClosed() {
        return isClosed;
    }
   
    public boolean isPersistentSource() {
        return source == SOURCE_PERSISTENT;
    }

    protected void setSource(int source) {
	this.source = source;
    }
    
    public boolean isRemoteSource() {
        return source == SOURCE_REMOTE;
    }
    
    public boolean isMemorySource() {
        return source == SOURCE_MEMORY;
    }

    public String toString() {
        return toString(1);
    }
    
    /**
     * Level 0 keeps everything on one line, separated by spaces. Any other level breaks the line
     * after the selection, for example "TimeBinGroup <sel>\nisClosed=true, source=PERSISTENT,
     * keyCount=3". A source outside 0..2 prints nothing after "source=".
     */
    public String toString(int level) {
        String sep;
        if (level == 0) {
            sep = " ";
        } else {
            sep = "\n";
        }

        StringBuffer buf = new StringBuffer();
        buf.append("TimeBinGroup ");
        buf.append(timeSelection);
        buf.append(sep);
        buf.append("isClosed=" + this.isClosed);
        buf.append(", ");
        buf.append("source=");
	if (source == SOURCE_MEMORY) {
            buf.append("MEMORY");
        } else if (source == SOURCE_PERSISTENT) {
            buf.append("PERSISTENT");
        } else if (source == SOURCE_REMOTE) {
            buf.append("REMOTE");
        }

        buf.append(", keyCount=");
        buf.append(getKeyCount());
        
        return buf.toString();
    }
}
