package com.dorvavia.statistics;

import java.io.Serializable;

/**
 * A TimeBin represents a time period which statistics is in
 * some sense summarized. (Summarized is used here in its widest 
 * imaginary sense.) These time bins will be held in any suited
 * data structure. Their internal structure is pluggable, and part
 * of the Analyzer definition, but carry no rules to start from.
 * <p>
 * Any TimeBin need to be able to cooperate with the analyzer in
 * creating an empty instance of itself (usually a freshly 
 * initialized object).
 * <p>
 * Since these time bins will be updated from log messages by some
 * multiplex, they do also implicitly carry their own rules for
 * when they must replace the current bin being updated by entries
 * from a particular log message.
 * <p>
 * Each analyzer will leave TimeBin updating behind an "update"
 * function, so that everything updating every TimeBin could be done
 * by somebody stirring the manager context.
 */
public interface TimeBin 
	extends Serializable
{
    /** For the interface, the hook reader, this is it. */
    public static final long serialVersionUID = -4985262753681275030L;
    
    /** The analyzer is responsible for instantiating the proper timebin
     * implementation class for its analyzer context.
     */
    public TimeBin create();
    
    /** 
     * During initialization, the source timebin is emptied or initialized
     * with data from those parts of the system that are not being handled
     * by the UpdateChain.
     */
    public void transfer(TimeBin source);
    
    /** Add the source timebin data into this timebin.
     * This is done iff the needTransfer() method is unsatisfied.
     * The TimeBins will add up one way by methods being aware of the
     * data they carry and being aware of each other's way of carrying
     * data.
     */
    public void add (TimeBin source);
    
    /**
     * Informs the timebin where a particular point in time is located.
     * @param time time in ms from 1970-01-01 0:00
     */
    public void informNow(long time);

    /**
     * Asks the timebin if a transfer of values from the current system
     * or the procural bins is necessary. In case a transfer is necessary,
     * the method should return true.
     */
    public boolean needTransfer(long time);
}
