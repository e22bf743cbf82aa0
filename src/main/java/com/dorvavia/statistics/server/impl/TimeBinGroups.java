package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinFilter;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.statistics.time.TimeSelectionIterator;

import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Caches time bin groups for a resolution. Handles SoftReferences.
 */
public class TimeBinGroups
{
    private static final String CLASS = TimeBinGroups.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    protected TimeResolution resolution;
    
    /**
     * Sorted ascending, so firstKey is the oldest selection and lastKey the newest. Code that
     * needs both locks takes timeGroups before timeGroupsSoftCache; keep that order.
     */
    protected TreeMap timeGroups;
    
    /**
     * Maps a selection to a SoftReference of a group that was removed from memory or loaded from
     * storage. The collector may clear these references; cleared entries are dropped when they are
     * looked up.
     */
    protected transient HashMap timeGroupsSoftCache;
    protected TimeMultiSelection persistentStorageMap;
    
    protected transient ManagerInternalLog managerLog;

    public TimeBinGroups(
        TimeResolution resolution, ManagerInternalLog managerLog)
    {
        this.resolution = resolution;
        this.managerLog = managerLog;
        timeGroups =
            new TreeMap(new TimeSelectionComparator(/*ascending=*/true));
        timeGroupsSoftCache = new HashMap();
    }

    private void log(String analyzerName, String op, TimeSelection sel) {
        managerLog.internalLog(analyzerName, op, sel);
    }
        
    public TimeResolution getTimeResolution() {
        return resolution;
    }
    
    /** Returns the set of time-selections for this resolution that are
        in permanent storage. Selections in memory storage should therefore
        not be removed from here. */
    public synchronized TimeMultiSelection getPersistentStorageMap(
        ManagerAnalyzerContext context)
    {
        // The stored info is fetched once and kept. A failure returns null without caching
        // anything, so the next call tries again.
        if (persistentStorageMap == null) { 
            try {
                log(context.getName(), "getStoredInfo", null);
                persistentStorageMap =
                    context.analyzerGetStoredInfo(resolution);
            } catch (Exception e) { 
                return null;
            }
        }
        return persistentStorageMap;
    }

    /**
     * Does nothing until the stored info has been loaded.
     */
    public void removeFromPersistentStorageMap(TimeSelection sel) {
        if (persistentStorageMap != null) {
            persistentStorageMap.remove(sel);
        }
    }

    public void addToPersistentStorageMap(TimeSelection sel) {
        if (persistentStorageMap != null) {
            persistentStorageMap.union(sel);
        }
    }

    protected TimeBinGroupImpl getTimeBinGroupInternal(TimeSelection timeSelection)
    {        
        synchronized (timeGroups) {
            return (TimeBinGroupImpl) timeGroups.get(timeSelection);
        }
    }
    
    /**
     * When the stored info cannot be read, every selection counts as stored, so a load is
     * attempted and a missing file is handled by the loader.
     */
    public boolean isInPersistentStorage(
        TimeSelection timeSelection, ManagerAnalyzerContext context)
    {
        boolean result = false;
        TimeMultiSelection storeMap = getPersistentStorageMap(context);
        if (storeMap != null) {
            result = storeMap.findInterval(timeSelection) != null;
        } else {
            result = true;
        }

        return result;
    }

    /**
     *  Returns a time bin group for for the given time selection.
     *  
     *  @param checkPersistent if true, and the group is not found in the
     *  memory store, the persistent store is searched.
     *  @param closedOnly only closed groups, i.e. not in write mode, are returned.
     */    
    public synchronized TimeBinGroupImpl getTimeBinGroup(
        TimeSelection timeSelection,
        ManagerAnalyzerContext context,
        boolean checkPersistent, TimeBinFilter filter, boolean makeCopy,
        boolean closedOnly)
    {

        /* If a filter is supplied, there is no point in giving out the 
           group itself.
        */
        if (filter != null) {
            makeCopy = true;
        }
        
        // Lookup order is memory, then the soft cache, then persistent storage.
        TimeBinGroupImpl g = getTimeBinGroupInternal(timeSelection);
        if (g != null) {
            if (context != null) {
                log(context.getName(), "getTimeBinGroup-memoryhit",
                    timeSelection);                
            }
        }
        
        if (g == null)  {
            g = getTimeBinGroupSoft(timeSelection, context, closedOnly);
        }
        
        /* If not found, try from persistent storage. */
        if (g != null) {
            if (closedOnly && !g.isClosed()) {
                return null;
            }
            if (makeCopy) {
                // With a null filter, filterTimeBinGroup copies every bin into a new group.
                return (TimeBinGroupImpl) filterTimeBinGroup(g, filter);
            } else {
                return g;
            }
        }

        // The persistent path uses context without a null check, so checkPersistent needs a
        // non-null context. A group loaded here goes into neither cache; the four-argument
        // overload soft-caches it.
        if (checkPersistent) {
            if (isInPersistentStorage(timeSelection, context)) {
                // Load.
                /* Opt. make sure only one thread is loading at a time here, perhaps
                   there doesn't need to be as many threads as there are tcp connections.
                */
                try {
                    // The source is set to persistent before the load. The group is closed only
                    // after analyzerLoad, because putTimeBin drops bins once the group is closed.
                    g = new TimeBinGroupImpl(timeSelection);
                    g.setSource(TimeBinGroup.SOURCE_PERSISTENT);
                    context.analyzerLoad(g, filter);
                    g.close();
                    log(context.getName(), "getTimeBinGroup-Load", timeSelection);                
                }
                catch (FileNotFoundException e) {
                    /* Can happen for example if getStoredInfo gives us the fact that there
                       is a store at a certain time selection, but the data was not
                       written because the group was empty.
                    */
                    log(context.getName(), "getTimeBinGroup-Loadfail", timeSelection);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // Give up.
                    return null;
                }
            }
        }

        if (closedOnly && g != null && !g.isClosed()) {
            return null;
        }
        
        return g;        
    }

    /**
     * Takes the locks in the order timeGroups, then timeGroupsSoftCache. On a soft hit context is
     * used for logging, so it must not be null then.
     */
    protected TimeBinGroupImpl getTimeBinGroupSoft(
        TimeSelection timeSelection, AnalyzerContext context, boolean closedOnly)
    {
        TimeBinGroupImpl g = null;
        synchronized (timeGroups) {
            synchronized (timeGroupsSoftCache) {
                SoftReference soft =
                    (SoftReference) timeGroupsSoftCache.get(timeSelection);
                if (soft != null) {
                    g = (TimeBinGroupImpl) soft.get();
                    if (g == null) {
                        timeGroupsSoftCache.remove(timeSelection);
                    } else {
                        log(context.getName(), "getTimeBinGroup-softhit", timeSelection);

                        if (closedOnly && !g.isClosed()) {
                            g = null;
                        }
                    }
                }
            }
        }
        return g;        
    }

    /**
     *  Returns a time bin group for for the given time selection.
     *  @param checkPersistent if true, and the group is not found in the
     *  memory store, the persistent store is searched.
     */    
    public synchronized TimeBinGroupImpl getTimeBinGroup(
        TimeSelection timeSelection,
        ManagerAnalyzerContext     context,
        boolean checkPersistent, boolean closedOnly)
    {
        TimeBinGroupImpl g = getTimeBinGroup(
            timeSelection, context, checkPersistent,
            (TimeBinFilter) null, /*create a copy=*/false, closedOnly);
        if (g != null) {
            // Only groups with persistent source are put into the soft cache, which refreshes any
            // existing reference for that selection.
            if (g.isPersistentSource()) {
                /* Cache a soft reference so that next request is faster. */
                putTimeBinGroupSoft(g);
            }
            
            return g;
        } else {            
            return null;
        }
    }
    
    /**
     * Builds a new HashMap-backed group with memory source and the current create time. The bins
     * themselves are shared, not copied. The group must be a TimeBinGroupImpl because
     * copyScratchpad casts it.
     */
    public static TimeBinGroup filterTimeBinGroup(TimeBinGroup group, TimeBinFilter filter)
    {
        boolean isClosed = group.isClosed();
        
        TimeBinGroupImpl result
            = new TimeBinGroupImpl(group.getTimeSelection());
        /* The bins accepted by the filter (all bins if there is no filter)
           are added to the new group.
        */
        Iterator i = group.getKeySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            TimeBin bin = group.getTimeBin(key);
            
            boolean include;
            if (filter == null) {
                include = true;
            } else { 
                include = filter.accept(key, bin);
            }
            
            if (include) {
                result.putTimeBin(key, bin);
            }
        }
            
        /* Scratchpad values are copied into the new group. */
        result.copyScratchpad(group);
        
        /* The new group keeps the closed state of the original. */
        if (isClosed) {
            result.close();
        }
        
        return result;
    }

    public void putTimeBinGroup(TimeBinGroup timeBinGroup)
    {
        synchronized (timeGroups) {
            // Replaces any group already stored for the same selection.
            timeGroups.put(timeBinGroup.getTimeSelection(), timeBinGroup);
        }
    }

    protected void putTimeBinGroupSoft(TimeBinGroup timeBinGroup)
    {       
        synchronized (timeGroups) {
            synchronized (timeGroupsSoftCache) {
                timeGroupsSoftCache.put(
		    timeBinGroup.getTimeSelection(), new SoftReference(
                        timeBinGroup));
            }
        }
    }

    /** Removes a timegroup and stores its data in the soft cache. */
    public void removeTimeBinGroup(TimeSelection timeSelection)
    {        
        synchronized (timeGroups) {
            TimeBinGroupImpl g = getTimeBinGroupInternal(timeSelection);
            if (g != null) {
                // Put in the soft cache before removal, so a lookup can still find the group until
                // the collector clears it.
                putTimeBinGroupSoft(g);
                timeGroups.remove(timeSelection);
            }
        }
    }
    
    public SortedMap getTimeSelections()
    {
        synchronized (timeGroups) {
            // A shallow copy with the same ascending comparator; the groups themselves are shared.
            return (TreeMap) timeGroups.clone();
        }
    }
    
    public SortedMap getTimeSelectionsNewestFirst()
    {
        TreeMap smap;
        synchronized (timeGroups) {
	    // The comparator reverses the order, so the first key is the newest selection.
	    smap =
                new TreeMap(new TimeSelectionComparator(/*ascending=*/false));
            smap.putAll(timeGroups);
        }
        return smap;
    }

    public TimeSelection getNewestTimeSelection()
    {
        synchronized (timeGroups) {
            try {
                return (TimeSelection) timeGroups.lastKey();
            } catch (NoSuchElementException e) {
                return null;
            }
        }
    }

    /** Returns the newest selection in memory. If there is none and
      * includePersistent is set, the newest persistent selection before
      * cutoff is returned instead.
      */
    public TimeSelection getNewestTimeSelectionBefore(
        ManagerAnalyzerContext context, TimeSelection cutoff,
        boolean includePersistent)
    {
        logger.entering(CLASS, "getNewestTimeSelection",
            new Object[] { context, cutoff, (includePersistent ? "persistent" :
                                            "memory only") });
        TimeSelection newest = null;
        try {
            newest = getNewestTimeSelection();            
            if (includePersistent && newest == null) {
                TimeMultiSelection persistent = getPersistentStorageMap(context);
                logger.logp(Level.FINEST, CLASS, "getNewestTimeSelection",
                    "Checking persistent", persistent);
                if (persistent != null) {
                    synchronized (persistent) {
                        newest = persistent.getPrevious(cutoff);
                    }
                }
            }
            return newest;
        }
        finally {
            logger.exiting(CLASS, "getNewestTimeSelection", newest);
        }
    }

    public TimeBinGroup getNewest()
    {
        synchronized (timeGroups) {
            TimeSelection key = getNewestTimeSelection();
            if (key == null) {
                return null;
            }

            return (TimeBinGroup) timeGroups.get(key);
        }
    }

    public TimeSelection getOldestTimeSelection()
    {
        /* This sync does not protect against a group being added just
           after the selection is returned.
        */
        synchronized (timeGroups) {
            try {
                return (TimeSelection) timeGroups.firstKey();
            } catch (NoSuchElementException e) {
                return null;
            }            
        }
    }

    public TimeBinGroup getOldest()
    {
        synchronized (timeGroups) {
            TimeSelection key = getOldestTimeSelection();
            if (key == null) {
                return null;
            }
            return (TimeBinGroup) timeGroups.get(key);
        }
    }

    public void describe(int verbose) {
        System.out.println(toString());
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("TimeBinGroups for res ");
        buf.append(resolution);
        buf.append(":");
        SortedMap smap = getTimeSelections();
        if (smap.size() == 0) {
            buf.append(" size=" + smap.size());
        }
        buf.append('\n');
        Iterator i = smap.keySet().iterator();
        while (i.hasNext()) {
            TimeSelection sel = (TimeSelection)i.next();
            TimeBinGroupImpl tbg = (TimeBinGroupImpl)smap.get(sel);
            buf.append(tbg.toString(0));
            buf.append("\n");
        }
        return buf.toString();
    }
    
    /**
     * Asks the context to remove every stored selection except the n newest.
     */
    public void keepOnlyPersistent(ManagerAnalyzerContext context, int n)
        throws Exception
    {    
        TimeMultiSelection persistent = getPersistentStorageMap(context);
        // The stored info could not be read, so nothing is known to remove.
        if (persistent == null) {
            return;
        }

        Iterator toRemove = selectionsToRemoveWhenKeepingNewest(persistent, n);
        while (toRemove.hasNext()) {
            TimeSelection sel = (TimeSelection) toRemove.next();
            logger.logp(Level.FINEST, CLASS, "keepOnlyPersistent",
                "Removing", new Object[] { sel });
            context.removePersistent(sel);
        }              
    }

    /**
     * Relies on the iterator giving selections oldest first, so the top of the stack is the
     * newest. The returned iterator walks from oldest to newest. For example, with 5 stored and
     * n=2 the 3 oldest are returned. n=0 returns all of them and a negative n returns none.
     */
    protected static Iterator selectionsToRemoveWhenKeepingNewest(
        TimeMultiSelection available, int n)
    {        
        // Find the oldest selections.
        TimeSelectionIterator selections
            = available.timeSelectionIterator();
        
        logger.logp(Level.FINEST, CLASS, "selectionsToRemoveWhenKeepingOnly",
            "Persistent data", new Object [] { available });
        
        Stack candidates = new Stack();
        if (n >= 0) {            
            while (selections.hasNext()) {
                TimeSelection sel = selections.nextTimeSelection();
                if (sel != null) {
                    candidates.push(sel);
                    logger.logp(Level.FINEST, CLASS, "keepOnlyPersistent",
                        "Found in persistent", new Object[] { sel });
                } 
            }

            /* Drop the n elements on top of it, since they are the newest ones. */ 

            while (n > 0 && candidates.size() > 0) {
	        candidates.pop();
	        n--;
            }
        }
        return candidates.iterator();
    }

}
