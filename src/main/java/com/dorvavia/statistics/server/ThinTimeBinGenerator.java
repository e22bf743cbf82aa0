package com.dorvavia.statistics.server;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.thinclient.ThinTimeBin;

/**
 * Fills the thin-client form of one time bin.
 */
public interface ThinTimeBinGenerator {
    /** 
     * @param timeBinGroup must be the "owner" of timeBin
     */
    public int populateThinTimeBin(TimeBinGroup timeBinGroup, TimeBin timeBin, ThinTimeBin thinTimeBin);
}
