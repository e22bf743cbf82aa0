package com.dorvavia.statistics;

import com.dorvavia.statistics.time.TimeSelection;

import java.io.Serializable;

/**
 * Presenter output representation for an analyzer.
 * <p>
 * Presenters will most often return a readable text in a suitable
 * formatting style. But there is no requirement for this, rather
 * a presenter may end up producing an AWT panel or something
 * like that.
 * <p>
 * If you add a parent presenter (which is strictly for logical dependencies),
 * you suggest an issue with highlevel and lowlevel presenters. The default
 * is one presenter for each analyzer, and the remaining presenters hosting only
 * as roots or logical nodes of more structured hierarchies. This makes
 * the incorporation of automatic tree-based presentation easier, but can make the 
 * presenter implementation less readable, since it basically verifies that
 * all presenters are coded as hierarchic master agents with single presenter instances 
 * inheriting from an agent itself, rather than presenters receiving new agent
 * instances for each request. Also, if you write presenters on a host where a real
 * TimeBinGroups resides while there is a globbed or virtual one above it, you can
 * not predict which one you would get and there is no way to determine where you 
 * are in the hierarchy anyway.
 * <p>
 * I recommend you to use the parent/child structure for hierachies of those modules
 * that are themselves aware of the presence of more hierarchically structured 
 * nodes.
 *
 */
public interface Presenter
    extends Serializable
{
    /** For the interface, the hook reader, this is it. */
    public static final long serialVersionUID = -7131999536900491140L;

    /** Stores the manager of the context this presenter presents. */
    public void setManager (Manager mgr);
    
    /** Stores the context of this presenter. */
    public void setAnalyzerContext (AnalyzerContext ac);

    /** Configures the presenter, which mainly relies on the advices of the context it operates in. */
    public void configure (AnalyzerConfiguration config);
    
    /** Summarizes the time bin group in a text form, if possible */
    public String summary (TimeBinGroup tbg);

    /**
     * Return the target category under which to place this presenter 
     * in the UI display. This identifier should be in sync with other 
     * presenters wishing to present in the same place.
     *
     * @return the category
     */
    public String getPresenterCategory ();

    /**
     * Return the report types supported by this presenter,
     * as an array of report type identifiers.
     *
     * @return an array of available reportTypes, or null for no such support
     */
    public String[] getReportTypes ();
    
    /** 
     * Methods needing more than one time bin group to produce its results 
     * @param renderer which report is to be provided
     * @param originatingTimeSelection the selection whose figures are reported
     */
    public String[] getReports (String renderer, TimeSelection originatingTimeSelection);

    /** Gets the context of this presenter. */
    public AnalyzerContext getAnalyzerContext ();
    
    /**
     * Produces a TimeBinDataExtractor for any timebin type in a given report style.
     * Mind you that the semantics of what is being extracted from the TimeBin is 
     * being determined implicitly by the report type used. (Another module
     * knows how to render the result in a readable fashion.)
     */
    public TimeBinDataExtractor getTimeBinDataExtractor(String reportType);

    /** 
     * Methods needing more than one time bin group to produce its results 
     * @param renderer which report is to be provided
     * @param originatingTimeSelection the selection whose figures are reported
     */
    public String[] getChildReports (String renderer, String parent, TimeSelection originatingTimeSelection);
}
