/*
 * Accepts a time bin when its key's string form starts with the prefix or ends with the suffix; a
 * null prefix or suffix skips that test, so with both null nothing is accepted.
 */
package com.dorvavia.statistics.util;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinFilter;

/**
 * This TimeBinFilter accepts TimeBins where the key String matches either prefix or suffix.
 */
public class StringFilter implements TimeBinFilter {
    
    String prefix, suffix;
    
    public StringFilter(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }
    
    public boolean accept(Object key, TimeBin bin) {
        // The key must be non-null; toString is called on it directly.
        String keyStr = key.toString();
        if ((prefix != null) && (keyStr.startsWith(prefix)))
            return true;
        if ((suffix != null) && (keyStr.endsWith(suffix)))
            return true;
        return false;
    }
    
}
