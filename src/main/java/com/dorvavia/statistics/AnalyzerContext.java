package com.dorvavia.statistics;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/** 
 * The actual managed statistics for an agent is kept in an analyzer
 * context. One context exists per statistics target, that is, for each
 * agent there may be at least one context, but there can certainly be 
 * more than one. Different targets, such as Todays sessions and Today's
 * page requests are examples of contexts that may exist for one agent.
 *
 * As managed statistics frequently turns out to be grouped time bins, the 
 * context interface contains methods to handle managed time bins as well
 * as unmanaged. Managed (in case of time bins) means a database of time bins
 * of various resolution, while the unmanaged alternative means a plain
 * and simply memory-based structure.
 *
 * For other types of managed statistics, such as log events and Top lists,
 * the context stores the managed statistics structure directly, and uses
 * some clever method to manage its age and memory consumption.
 *
 * Contexts will be hosted in Manager instances.
 *
 */
public interface AnalyzerContext extends ThinAnalyzerContext
{
    /**
     * Get the configuration of this analyzer.
     */
    public AnalyzerConfiguration getConfiguration();
    
    /**
     * Get the manager managing this analyzer context.
     */
    public Manager getManager();

    /** 
     * Gets the TimeBins covered by a given TimeSelection. If this TimeSelection
     * covers TimeBins that do not yet exist, those TimeBins will still be returned,
     * possibly as null objects, but could be possibly null.
     * <p>
     * If you make your selection coarser than a year, you may still get only
     * per-year results. In other words, a complete truth is not guaranteed. 
     *
     * If the TimeBinGroup is cached, it may also have been already used, so remember,
     * do not change it.
     */
    public TimeBinGroup getTimeBinGroup(TimeSelection ts);
    
    /** Get the TimeBinGroup for a closed time selection. */
    public TimeBinGroup getClosedTimeBinGroup (TimeSelection ts);
    
    /**
     * Given a specific TimeResolution, this method returns a List containing all
     * TimeResolutions that have that produce data consisting of data from many 
     * TimeBins in that first TimeResolution.
     * In other words, if you give it referenceResolution, it lists all
     * derivedResolutions for which getDerivativeResolution() is invoked with
     * the referenceResolution as first argument.
     */
    public List getResolutionsSourcedFrom(TimeResolution referenceResolution);
    
    /**
     * Summarize an arbitrary time interval.
     * 
     * @param fromTime start time of interval, to summarize
     * @param toTime end time of interval, to summarize
     */
    public TimeBinGroup summarize(long fromTime, long toTime);
    
    /**
     * Returns the sorted list of Keys, based on the TimeBinGroup and the Comparator.
     */
    public Vector sortTimeBinGroup(TimeBinGroup tbg, Comparator comp);
    
    /** 
     * Creates a TimeBinGroup based on TimeSelection and sortedKeys. The creation of the TimeBinGroup,
     * i.e. retreving the TimeBins is made within the contexts, where they should exist.
     * @see #sortTimeBinGroup(TimeBinGroup, Comparator)
     */
    public TimeBinGroup createTimeBinGroup(TimeSelection timeSel, Vector sortedKeys, TimeBin[] emptyBinTemplate); 
    
    /** Sort the specified TimeBinGroup into a TimeBin array. */
    public void sortTimeBinGroup(TimeBinGroup groupResult, Comparator comp, TimeBin[] result, Vector sortedKeysResult, int pos);
   
    /** Sort the specified TimeBinGroups into an array of TimeBin arrays, returned. */
    public TimeBin[][] sortTimeBinGroups (TimeSelection[] times, int sortIndex, Comparator comp, 
                                        Vector sortedKeysResult, 
                                        int maxEntries, int sortScratchpadIndex);

    /** Sort the specified TimeBinGroups into an array of TimeBin arrays, returned. */
    public TimeBin[][] sortTimeBinGroups (TimeBinGroup[] tbgs, int sortIndex, Comparator comp, 
                                        Vector sortedKeysResult, 
                                        int maxEntries, int sortScratchpadIndex);

    /**
     * Get a TimeBinGroup copy with filtered TimeBins. The element themselves are always copied.
     * <p>
     * If <tt>copyActualBins</tt> is <tt>true</tt>, the actual TimeBins are copied to be in the resulting
     * TimeBinGroup. Then the TimeBinGroup is useful for its keypointing.
     *
     * @param selector decide which bins to retain as well as which to discard
     * @param copyActualBins copy the actual bins rather than just make a complete deep copy of them
     */    
    public TimeBinGroup getFilteredTimeBinGroupCopy (TimeSelection ts, 
                                               TimeBinFilter selector, boolean copyActualBins);

    /** Does the same as getFilteredTimeBinGroupCopy, but on a TimeBinGroup instead of TimeSelection. 
     */
    public TimeBinGroup getFilteredTimeBinGroupCopy (TimeBinGroup tbg, TimeBinFilter selector);
    
    /**
     * Get a TimeBinGroup copy with only a few TimeBins present.
     * <p>
     * @param selectedKeyIter iterator over the selected key entires
     */    
    public TimeBinGroup getKeySelectedTimeBinGroupCopy (TimeSelection ts, 
                                               Iterator selectedKeyIter, boolean copyActualBins);

    /**
     * Get the selected TimeBins explicitly as atomic TimeBins.
     * The timeBins are returned in increasing time order.
     * <p>
     * Depending on the analyzer, it may be possible or not to get
     * TimeBins that at all even cover the selectedTime interval
     * in the specified resolution. The contents of a plain
     * analyzer are always at 1-second resolution, for exampe.
     * <p>
     * @param selectedTime the time interval to get bins for
     * @param timeResolution what resolution to use
     */
    public StatisticsResultSet getSelectedTimeBins (TimeSelection selectedTime, TimeResolution timeResolution,
	    Object key);
    
    /**
     * Get the TimeBinGroups chronologically, within the selectedTime.
     */
    public StatisticsResultSet getSelectedTimeBinGroups (TimeSelection selectedTime, TimeResolution timeResolution);
    
    
    /** 
     * Gets the Presenter responsible for (graphically) displaying the statistics.
     */
    public Presenter getPresenter();
}
