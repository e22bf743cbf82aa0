package com.dorvavia.statistics;

/**
 * Interface for a TimeBinFilter used when filtering incoming time bins.
 * Filters support <tt>AND</tt>/<tt>OR</tt> logic by having several filters
 * chained together. If no ANY of the filters in a chain fires, the filter
 * chain will <strong>not</strong> accept.
 * <p>
 * Generally, the filter is a tool to filter out data not applicable to the 
 * statistics gathering. It is however not a good idea to update the accepted
 * time bins (key or bin) within this filter.
 * <p>
 * The filter is done before attempting to execute the chained updates. The
 * calling method (potentially) copies the <tt>schedule</tt> entries for an
 * update event before doing the additional updates in order not to corrupt
 * the incoming entries and avoid the risk of inifinte updates having passed
 * the filters. However, the filter is called with every iteration on the
 * update <tt>schedule</tt> entries, even if some of the entries come from
 * added updates. <strong>
 * This means that adding an update to the schedule makes it come back again
 * in a recursive fashion, generally causing trouble!
 * </strong>
 *
 */
public interface TimeBinFilter
{
    /**
     * Decides whether the TimeBin identified with its <tt>key</tt> gets passed
     * into the analyzer of the context containing its container. The filter
     * interface is deliberately not aware of the context, to ensure that there
     * won't be any corruption of any sort on either this filter nor the context's
     * data structures.
     * 
     * @param key the key this TimeBin is assigned in its parent TimeBinGroup
     * @param bin the TimeBin to evaluate
     * @return true if the analyzer may operate on the TimeBin
     */
    public boolean accept (Object key, TimeBin bin);
}
