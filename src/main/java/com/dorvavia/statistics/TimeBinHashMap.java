package com.dorvavia.statistics;

import java.util.HashMap;
import java.util.Map;

/**
 * A TimeBin holding any keys and values in a hash map.
 */
public class TimeBinHashMap
    implements TimeBin
{
    static final long serialVersionUID = -2318826601930527842L;

    protected Map map = new HashMap();

    /** Sets (or replaces) the value of a key. */
    public void set(Object key, Object value)
    {
        map.put(key, value);
    }

    /** Gets the value of a key, or null when it is not held. */
    public Object get(Object key)
    {
        return map.get(key);
    }

    /** Instantiates an empty timebin of the type. */
    public TimeBin create()
    {
        return new TimeBinHashMap();
    }

    /** Nothing is transferred. */
    public void transfer(TimeBin source)
    {
    }

    /**
     * Puts every entry of the source, which must be a TimeBinHashMap, into this bin; a key held
     * by both takes the source's value.
     */
    public void add(TimeBin source)
    {
        map.putAll(((TimeBinHashMap)source).map);
    }

    public void informNow(long time)
    {
    }

    public boolean needTransfer(long time)
    {
        return false;
    }
}
