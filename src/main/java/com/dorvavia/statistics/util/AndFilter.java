package com.dorvavia.statistics.util;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinFilter;

/**
 * This TimeBinFilter accepts  TimeBins where both filters accept the content.
 * A null filter accepts everything.
 */
public class AndFilter implements TimeBinFilter {

    TimeBinFilter left, right;
    
    public AndFilter(TimeBinFilter left, TimeBinFilter right) {
        this.left = left;
        this.right = right;
    }
    
    /**
     * Short-circuits, so right is not asked when left rejects. With both filters null, every bin
     * is accepted.
     */
    public boolean accept(Object key, TimeBin bin) {
        if ((left!=null) && (!left.accept(key, bin))) {
            return false;
        }
        if ((right!=null) && (!right.accept(key, bin))) {
            return false;
        }
        return true;
    }
}
