package com.dorvavia.statistics.thinutil;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinManagerHTTPFactory;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * ThinUtil computes lists of time selections covering a time interval,
 * using the coarsest available time resolutions.
 */
public class ThinUtil {
 
    /**
     * Trace level: above 1 prints each recursion step of getCoveringSelections; 10 or more also
     * prints each multi-selection found.
     */
    public static int verbose = 0;
    
    /**
     * Fill in a Vector with TimeResolution elements, usable for creatiion of 
     * time selections.
     */
    public static Vector/*TimeResolution*/ getTimeResolutions(Calendar cal) {
        // Order is coarsest first. The recursion hands leftovers to index+1, so each entry must be
        // finer than the one before it.
        String[] resStr = { "YEAR", "MONTH", "DAY", "HOUR" };
        Vector resolutions = new Vector();
        for (int i=0;i<resStr.length;i++) {
            TimeResolution timeResolution = new TimeResolution(TimeResolution.parseResolutionName(resStr[i]), cal);
            resolutions.addElement(timeResolution);
        }
        return resolutions;
    }
    
    /**
     * Fill in a Vector with the non-empty TimeMultiSelection elements available
     * in the context for the given time resolutions.
     */
    public static Vector/*Object*/ getNonEmptyTimeMultiSelections(ThinAnalyzerContext context, Vector/*TimeResolution*/ timeResolutions) {
        // Keeps the order of timeResolutions but drops resolutions with no multi-selection or an
        // empty one, so result indexes need not match input indexes.
        Vector sels = new Vector();
        for (int i=0;i<timeResolutions.size();i++) {
            TimeResolution timeResolution = (TimeResolution)timeResolutions.elementAt(i);
            TimeMultiSelection tms = context.getAvailableTimeBinGroups(timeResolution);
            if (verbose>=10) {
                System.out.println(context.getName() + " " + tms);
            }
            // if non-empty, append
            if ((tms != null) && (tms.getFirst() != null)) {
                sels.addElement(tms);
            }
        }
        return sels;
    }
    
    /**
     * Return a vector of time selectsions
     * @param from time, inclusive the specified value
     * @param to time, exclusive the specified value
     * @param timeResolutions a vector of timeResolution objects (not-strictly typed)
     *         to use when forming the list of covering time selections.
     */
    public static Vector/*TimeSelection*/ getCoveringSelections(long from, long to, Vector timeResolutions, ThinAnalyzerContext context, Calendar cal) {
        Vector result = new Vector();
        // A null timeResolutions falls back to YEAR, MONTH, DAY, HOUR.
        if (timeResolutions == null)
            timeResolutions = getTimeResolutions(cal);
        Vector tmsArr = getNonEmptyTimeMultiSelections(context, timeResolutions);
        // When the context has no data at any resolution, the result stays empty.
        if (tmsArr.size()>0)
            getCoveringSelections(from, to, tmsArr, 0, result);
        return result;
    }
    
    /**
     * Return a vector of time selectsions
     * @param from time, inclusive the specified value
     * @param to time, exclusive the specified value
     */
    public static Vector/*TimeSelection*/ getCoveringSelections(long from, long to, Calendar cal) {
        Vector result = new Vector();
        Vector timeResolutions = getTimeResolutions(cal);
        // Without a context, every whole unit is added, whether or not data exists for it.
        getCoveringSelections(from, to, timeResolutions, 0, result);
        return result;
    }
    
    /**
     * Helper function to the real implementations of getCoveringSelections.
     * @param from time, inclusive the specified value
     * @param to time, exclusive the specified value
     * @param timeResolutions a vector of timeResolution objects (not-strictly typed)
     *         to use when forming the list of covering time selections.
     * @param timeResIndex index number in timeResolutions. 
     */
    public static void getCoveringSelections(long from, long to, Vector timeResolutions, int/*resolutionIndex*/timeResIndex, Vector result) {
        TimeResolution timeRes = null;
        TimeMultiSelection tms = null;
        // Stops on an empty or reversed range, and when the resolutions run out. A remainder
        // shorter than the finest unit (one hour with the defaults) is left uncovered.
        if ((from>=to) || (timeResIndex>=timeResolutions.size()))
            return;
        {
            // Entries are plain TimeResolutions or TimeMultiSelections from a context; anything
            // else fails the cast with ClassCastException.
            Object obj = timeResolutions.elementAt(timeResIndex);
            if (obj instanceof TimeResolution) {
                timeRes = (TimeResolution)obj;
            } else {
                tms = (TimeMultiSelection)obj;
                TimeSelection s = tms.getFirst();
                if (s!=null) {
                    timeRes = s.getTimeResolution();
                } else {
                    // An empty multi-selection adds nothing, and its range goes on to the next
                    // finer entry.
                    if (timeResIndex+1 >= timeResolutions.size())
                        return;
                    getCoveringSelections(from, to, timeResolutions, timeResIndex+1, result);
                    return;
                }
            }
        }
        TimeResolution minute = new TimeResolution(TimeResolution.MINUTE);
        TimeSelection fromSel = timeRes.createSelection(from);
        // Rounds up so fromSel is the first unit starting at or after from; [from, fromSel start)
        // is left to finer resolutions.
        if (fromSel.getStartTime()<from) fromSel = fromSel.next();
        // toSel is the unit holding to; [toSel start, to) is the tail for finer resolutions.
        TimeSelection toSel = timeRes.createSelection(to);
        if (verbose>1)
            System.out.println(timeRes + " RAW " + fromSel + " " + toSel);
        // True only when at least one whole unit fits. Example with the defaults, from 21:52 on
        // day 1 to 13:24 on day 5 of one month: DAY adds days 2 to 4. HOUR adds 22:00 and 23:00 of
        // day 1, and 00:00 to 12:00 of day 5. The 21:52-22:00 and 13:00-13:24 pieces stay
        // uncovered.
        if (fromSel.getStartTime() < toSel.getStartTime()) {
            // Head, whole units, then tail are produced in that order, so the result stays in time
            // order.
            long ownTo = fromSel.getStartTime();
            if (verbose>1) {
                System.out.println(timeRes + " CALL BEFORE from=" + minute.createSelection(from) + " to=" + minute.createSelection(ownTo));
            }
            // First generate lower range from=from and to=fromSel.getStart
            getCoveringSelections(from, ownTo, timeResolutions, timeResIndex+1, result);
            
            // Add complete intervals from to to 
            if (verbose>1) {
                System.out.println(timeRes + " CALL WITHIN from=" + fromSel + " to=" + toSel);
            }
            // With a multi-selection, units it has no data for are passed on to finer resolutions
            // instead of being added.
            addComplete(from, to, timeRes, timeResolutions, timeResIndex, fromSel, toSel, tms, result);
            if (verbose>1) {
                System.out.println(timeRes + " CALL AFTER from=" + toSel + " to=" + minute.createSelection(to));
            }
            // last add lower range from=toSel.getStartTime and to=to
            getCoveringSelections(toSel.getStartTime(), to, timeResolutions, timeResIndex+1, result);
        } else {
            if (verbose>1) {
                System.out.println(timeRes + " CALL LOWER from=" + minute.createSelection(from) + " to=" + minute.createSelection(to));
            }
            // No whole unit fits at this resolution, so the full range goes to the next finer one.
            getCoveringSelections(from, to, timeResolutions, timeResIndex+1, result);
        }
        if (verbose>1)
            System.out.println("DONE " + timeRes);
    }

    /*
     * Helper function to getCoveringSelections
     * Add complete time units from fromSel up to toSel to result; with a tms, only units
     * found in tms are added, the others are covered using finer resolutions.
     * @param timeRes TimeResolution for all fits
     * @param fromSel selection representing from time.
     * @param toSel selection representing to time.
     * @param tms multiselection limiting the time range
     * @param result time selections are added to this Vector
     */
    protected static void addComplete(long from, long to, TimeResolution timeRes, Vector timeResolutions, int/*resolutionIndex*/timeResIndex, TimeSelection fromSel, TimeSelection toSel, TimeMultiSelection tms, Vector result) {
        TimeResolution minute = new TimeResolution(TimeResolution.MINUTE);
        // The default bounds are the whole-unit span [fromSel start, toSel start); a
        // multi-selection may narrow them below.
        long ownFrom = fromSel.getStartTime();
        long ownTo = toSel.getStartTime();
        if (tms!=null) {
            {
                TimeSelection first = tms.getFirst();
                if (first!=null) {
                    ownFrom = first.getStartTime();
                    if (ownFrom>from) {
                        // The interval [from; first().getStartTime()] is not our business
                        // Lower inclusive limit set to the first, and to exclusive unchanged.
                        // To continue the normal algorithm.
                        fromSel = timeRes.createSelection(ownFrom);
                    }
                }
            }
            TimeSelection last = tms.getLast();
            if (last!=null) {
                // ownTo is cut back to the end of the last unit with data when that end comes
                // before to.
                if (last.next().getStartTime()<to) {
                    ownTo = last.next().getStartTime();
                }
            }
            // If the data ends before the first whole unit, nothing can be added at this
            // resolution, so the span goes to the next finer entry.
            if ((last!=null) && (last.getStartTime()<fromSel.getStartTime())) {
                // The limitation interval tms is a before the parameter interval (from to to)
                // Try narrower interval call to getCoveringSelections.
                getCoveringSelections(fromSel.getStartTime(), toSel.getStartTime(), timeResolutions, timeResIndex+1, result);
                return;
            }
            if (verbose>1) {
                System.out.println("  Adjusted: " + fromSel + " " + minute.createSelection(ownTo));
            }
        }
        TimeSelection next;
        // The loop ends only through the return below, so it relies on next() always moving
        // forward.
        for (;;fromSel = fromSel.next()) {
            next = fromSel.next();
            // A unit is added only if it ends at or before ownTo.
            if (next.getStartTime()>ownTo) return;
            if (tms==null) {
                result.addElement(fromSel);
                if (verbose>1)
                    System.out.println("ADD " + fromSel);
            } else {
                if (verbose>1)
                    System.out.println("???ADD " + fromSel);
                // findInterval decides whether the multi-selection holds data for this unit.
                TimeSelection ts = tms.findInterval(fromSel);
                if (ts!=null) {
                    result.addElement(fromSel);
                    if (verbose>1)
                        System.out.println("ADD " + fromSel);
                } else {
                    // With no finer entry left, a unit without data is skipped and stays
                    // uncovered.
                    if (timeResIndex+1<timeResolutions.size()) {
                        if (verbose>1)
                            System.out.println("CALL WITHIN " + fromSel + " " + next);
                        getCoveringSelections(fromSel.getStartTime(), next.getStartTime(), timeResolutions, timeResIndex+1, result);
                    }
                }
            }
        }
    }
    
    
    public static void main(String[] argv) {
        // These are pairs of from and to selections. The loop steps by two, so the array must have
        // an even length.
        String[] times = {
            "YEAR_16_-1_20050101_0000_C",
            "DAY_8_-1_20050105_0000_C",
            "DAY_8_-1_20050105_0000_C",
            "MINUTE_2_-1_20050105_1324_C",
            "DAY_8_-1_20050105_0000_C",
            "MINUTE_2_-1_20050105_1400_C",
            "MINUTE_2_-1_20041231_2152_C",
            "MINUTE_2_-1_20050105_1324_C",
        };
        for (int t=0;t<times.length;t+=2) {
            TimeSelection fromSel = TimeSelection.createTimeSelection(times[t], Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()));
            TimeSelection toSel = TimeSelection.createTimeSelection(times[t+1], Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()));
            System.out.println("######## " + fromSel + " - " + toSel);
            Vector result;
            // With two arguments, the first goes to ThinManagerHTTPFactory and the second names
            // the analyzer whose data limits the result. Otherwise plain resolutions are used.
            if (argv.length>=2) {
                ThinManager thinManager = ThinManagerHTTPFactory.createThinManager(argv[0], 0L, 10, null);
                ThinAnalyzerContext context = thinManager.getThinAnalyzerContext(argv[1]);
                if (context==null) {
                    System.out.println("No such analyzer: " + argv[1]);
                    continue;
                }
                // Null resolutions make the context version fall back to the defaults.
                result = getCoveringSelections(fromSel.getStartTime(), toSel.getStartTime(), null, context, null);
            } else {
                result = getCoveringSelections(fromSel.getStartTime(), toSel.getStartTime(), null);
            }
            for (int i=0;i<result.size();i++) {
                TimeSelection sel = (TimeSelection)result.elementAt(i);
                System.out.println(sel);
            }
            if (result.size()==0) System.out.println("Result is empty");
            else System.out.println();
        }
    }
}
