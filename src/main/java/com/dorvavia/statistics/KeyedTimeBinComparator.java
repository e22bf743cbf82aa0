package com.dorvavia.statistics;

import java.util.Comparator;

/**
 * Chained comparator intended to sort on a number of key/bin combinations.
 * Feel free to use it within Collection.sort etc!
 * <p>
 * Quick explanation of its behavior: It compares with passed (objects reference) keys first
 * and then compares the bins of the two keyed time bins with the bin comparator.
 * 
 * 
 */
public class KeyedTimeBinComparator
    implements Comparator
{
    /** Key sorting. */
    Comparator keyComparator;
    /** Bin sorting. */
    Comparator binComparator;
    
    /** Continuous comparison in almost any way you may like. */
    public KeyedTimeBinComparator (Comparator keyComparator, Comparator binComparator)
    {
        this.keyComparator = keyComparator;
        this.binComparator = binComparator;
    }
    
    /** First keyComparator (if present) and then binComparator (if present). Returns 0
     * if none of them are present.
     */
    public int compare (Object a, Object b)
    {
        // Both arguments must be KeyedTimeBin, otherwise a ClassCastException is thrown.
        KeyedTimeBin kba = (KeyedTimeBin) a;
        KeyedTimeBin kbb = (KeyedTimeBin) b;
        
        // Bins are compared only when the keys tie. With neither comparator set, all pairs are
        // equal, so a stable sort keeps the input order.
        if (keyComparator != null)
        {
            int d = keyComparator.compare (kba.key, kbb.key);
            if (d != 0)
            {
                return d;
            }
        }
        
        if (binComparator != null)
        {
            return binComparator.compare (kba.bin, kbb.bin);
        }
        
        return 0;
    }
    
}
