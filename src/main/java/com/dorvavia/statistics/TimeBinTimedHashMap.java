package com.dorvavia.statistics;

import java.util.Iterator;

/**
 * Useful if you want to remove old data.
 * Insert time data for all data collected.
 */
public class TimeBinTimedHashMap extends TimeBinHashMap
{
    static final long serialVersionUID = -5497582600161329366L;

    /**
     * Pairs each stored value with its insert time, so removeOlderThan can age out entries.
     */
    protected class TimeWrapper
    {
        long	  insertTime;
        Object value;

        TimeWrapper(long insertTime, Object value)
        {
            this.insertTime = insertTime;
            this.value = value;
        }
    }

    /**
     * Use a building trick: specify time when inserting data.
     * Is essential if you do bulk-insertion of previous data
     */
    public void set(long time, Object key, Object value)
    {
        super.set(key, new TimeWrapper(time, value));
    }
    public void set(Object key, Object value)
    {
        set(System.currentTimeMillis(), key, value);
    }
    public Object get(Object key)
    {
        TimeWrapper wrap = (TimeWrapper)super.get(key);

        return wrap == null ? null : wrap.value;
    }
    /**
     * Returns the same map type, so bins made from this one as a template also record insert
     * times.
     */
    public TimeBin create()
    {
        return new TimeBinTimedHashMap();
    }

    /**
     * Drops entries inserted strictly before oldest; an entry at exactly oldest stays. Removal
     * goes through the iterator, so the key set is changed safely while walking it.
     */
    public void removeOlderThan(long oldest)
    {
        Iterator i =map.keySet().iterator();

        while(i.hasNext())
        {
            Object key = i.next();

            TimeWrapper wrap = (TimeWrapper)map.get(key);
            if(wrap.insertTime < oldest)
                i.remove();
        }
    }

    /**
     * Always true, so setupNewTimeBin transfers this bin under every policy except never.
     */
    public boolean needTransfer(long now)
    {
        return true;
    }
}
