package com.dorvavia.statistics;

import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.statistics.util.StringFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Common presenter framework.
 * <p>
 * This presenter provides common layer support for the presenter
 * framework. You are supposed to extend this presenter to render 
 * your own reports. In that case, do not hesitate to implement 
 * <tt>getChildReports</tt> or <tt>getReports</tt> in a suitable
 * fashion for your application.
 * <p>
 * Also, note that the reportType is called a renderer by the
 * implementor of the presenter insterface, but that 
 * it can be used quite well as an internal routing key of
 * the presenter as well, in case the <tt>getReports</tt> method
 * responds to single reportTypes. This may be a neat way of
 * structuring the report-creating code, while offering a
 * nice binding to the request path as well as the report type.
 * Actually the entire request path will be passed on to this 
 * method, including the full presenter path in from of several
 * report types.
 * <p>
 * Programmers of "raw" presenters must take extreme care if implementing the 
 * {@link InlinePresenter} transparent mode, since by doing this,
 * several request paths will route to the same presenter. This situation
 * is otherwwise invalid.
 */
public class CommonPresenter
    implements Presenter
{
    /**
     * Presenter is Serializable, so this fixed id keeps already serialized presenters readable
     * after changes to this class.
     */
    static final long serialVersionUID = 4971851650620526120L;
    protected static final String CLASS = CommonPresenter.class.getName();
    protected static final Logger logger = Logger.getLogger (CLASS);
    /** The protocol path separator. */
    String reportPathSeparator = "/";

    /** The presenter category. */
    private String presenterCategory;
    
    /** The report types. */
    private String[] reportTypes;
    
    /** The data extractor implementation class for TimeBin * time selection contents. */
    private Class timeBinDataExtractorClass;

    /** The derived context. */
    protected AnalyzerContext context;

    /** Current statistics manager. */
    protected Manager manager;

    /**
     * Stores the manager that manages the context this 
     * presenter works under.
     */
    public void setManager(Manager manager)
    {
        this.manager = manager;
    }

    /**
     * Stores the context of this presenter.
     */
    public void setAnalyzerContext (AnalyzerContext ac)
    {
        this.context = ac;
    }

    /**
     * Gets the context of this presenter.
     */
    public AnalyzerContext getAnalyzerContext ()
    {
        return this.context;
    }

    /** 
     * May be overridden by inheriting presenters who need to do
     * their configuration after the common configuration has been done.
     */
    public void configureInternal (AnalyzerConfiguration config)
    {
    }

    // Configuration of the presenter
    public final void configure (AnalyzerConfiguration config)
    {
        // A null config falls back to the context's own configuration, so setAnalyzerContext must
        // have been called before configure(null).
        if (config == null)
        {
            config = context.getConfiguration();
        }
        
        // Runs before the defaults below. Those defaults are filled in only while
        // getPresenterCategory() and getReportTypes() still return null, so a subclass that
        // overrides these getters keeps its own values.
        configureInternal (config);
        
        // Category order: the "presentercategory" property, then the context name.
        if (getPresenterCategory() == null)
        {
            presenterCategory = config.getProperty ("presentercategory");
            if (getPresenterCategory() == null)
            {
                presenterCategory = context.getName();
            }
        }

        // With no "presentertype" property, the presenter offers exactly one report type,
        // "default".
        if (getReportTypes() == null)
        {
            String reportType = config.getProperty ("presentertype");
            if (reportType == null)
            {
                reportType = "default";
            }
            reportTypes = new String[] {reportType};
        }

        String separator = config.getProperty ("valueseparator");
        if ((separator != null) && (separator.length() > 0))
        {
            reportPathSeparator = separator;
        }

        // The extractor class is optional. Without it, getTimeBinDataExtractor returns null.
        String timeBinDataExtractorClassName = config.getProperty ("presenter.dataextractorclass");
        logger.logp (Level.FINER, CLASS, "configure",
                "Using extractor class " + timeBinDataExtractorClassName + " for " + context.getName());

        if (timeBinDataExtractorClassName != null)
        {
            try
            {
                // A class that cannot be found is only logged. The field keeps its previous value,
                // which is null on a first configure.
                timeBinDataExtractorClass = Class.forName (timeBinDataExtractorClassName);
            }
            catch (ClassNotFoundException e)
            {
                logger.logp (Level.WARNING, CLASS, "configure",
                        "Couldn't find extractor class", new Object[] {timeBinDataExtractorClassName, e});
            }
        }
    }

    /**
     * One "key={bin}" entry per key, separated by newlines with none at the end. Keys a and b
     * holding 1 and 2 give "a={1}\nb={2}". An empty group gives "".
     */
    public String summary (TimeBinGroup tbg)
    {
        StringBuffer buf = new StringBuffer ();
        
        // Entry order follows the iteration order of the group's key set.
        Iterator i = tbg.getKeySet().iterator();
        while (i.hasNext())
        {
            if (buf.length() > 0)
            {
                buf.append ("\n");
            }
            
            Object key = i.next();
            TimeBin bin = tbg.getTimeBin (key);
            buf.append (key + "={" + bin + "}");
        }
        
        return buf.toString();
    }

    /**
     * Return the target category under which to place this presenter 
     * in the UI display. This identifier should be in sync with other 
     * presenters wishing to present in the same place.
     * <p>
     * Sub-presenters may well override this behavior.
     *
     * @return the category
     */
    public String getPresenterCategory ()
    {
        return presenterCategory;
    }

    /**
     * Return the report types supported by this presenter,
     * as an array of report type identifiers.
     * <p>
     * Sub-presenters may well override this behavior.
     *
     * @return an array of available reportTypes, or null for no such support
     */
    public String[] getReportTypes ()
    {
        return reportTypes;
    }

    /** 
     * Methods needing more than one time bin group to produce its results 
     * <p>
     * Sub-presenters may well override this behavior.
     *
     * @param renderer which report is to be provided
     * @param originatingTimeSelection the selection whose figures are reported
     */
    public String[] getReports (String renderer, TimeSelection originatingTimeSelection)
    {
        logger.entering (CLASS, "getReports", new Object[] {renderer, originatingTimeSelection});
        
        // Starts as an empty array, so a null context yields an empty array rather than null, both
        // in the return value and in the exit log.
        String[] result = new String[0];
        try
        {
            logger.logp (Level.FINEST, CLASS, "getReports", "Analyzer context",
                    new Object[] { context });

            if (context != null)
            {
                TimeBinGroup tbg = context.getTimeBinGroup (originatingTimeSelection);
                if (tbg != null)
                {
                    logger.logp (Level.FINEST, CLASS, "getReports", "Found group",
                            new Object[] { tbg });

                    ArrayList keys = new ArrayList();
                    Iterator keyIter = tbg.getKeySet().iterator();
                    while (keyIter.hasNext())
                    {
                        keys.add (keyIter.next().toString());
                    }

                    // The list is longer than the zero-length array, so toArray allocates a new
                    // String[] of the list's size.
                    result = (String[]) keys.toArray(result);
                } else
                {
                    // With no group at this resolution, the report keys become the union of keys
                    // over every selection one resolution lower that this one covers. Missing
                    // sub-groups are skipped.
                    logger.logp (Level.FINEST, CLASS, "getReports",
                            "No full group, using lower resolution",
                            new Object[] { originatingTimeSelection });

                    Iterator subSelections = originatingTimeSelection
                            .getCoveredTimeSelectionIterator (originatingTimeSelection
                                    .getTimeResolution().getLower());

                    // Keys found in several sub-selections are merged here. The resulting order is
                    // unspecified.
                    Set keys = new HashSet();
                    while (subSelections.hasNext())
                    {
                        TimeSelection subTS = (TimeSelection) subSelections.next();

                        tbg = context.getTimeBinGroup (subTS);
                        if (tbg != null)
                        {
                            keys.addAll (tbg.getKeySet());
                        }
                        else
                        {
                            logger.logp (Level.FINEST, CLASS, "getReports",
                                    "Subgroup is null", new Object[] { subTS });
                        }
                    }

                    // Deduplicates a second time on the string form, because distinct keys may
                    // share a toString().
                    Set stringKeys = new HashSet();
                    Iterator keyIter = keys.iterator();
                    while (keyIter.hasNext())
                    {
                        stringKeys.add (keyIter.next().toString());
                    }

                    result = (String[]) stringKeys.toArray(new String[0]);
                }
            }
        } 
        finally
        {
            logger.exiting (CLASS, "getReports", result);
        }

        return result;
    }

    /**
     * Render the given TimeBin, while expecting it to match the context output.
     * Do *NOT* call this remotely, as TimeBin is not guaranteed to be JavaSpacing
     * or RMIing.
     * 
     * @param bin
     * @param renderer
     * @return the rendered result
     */
    public String render(TimeBin bin, String renderer)
    {
        // The base presenter renders nothing.
        return null;
    }
    
    /**
     * Produces a TimeBinDataExtractor for any timebin type in a given report style.
     * Mind you that the semantics of what is being extracted from the TimeBin is 
     * being determined implicitly by the report type used. (Another module
     * knows how to render the result in a readable fashion.)
     */
    public TimeBinDataExtractor getTimeBinDataExtractor(String reportType)
    {
        // Each call creates a new extractor through the no-argument constructor. reportType does
        // not affect the choice. Returns null if no class is configured or instantiation fails.
        TimeBinDataExtractor extractor = null;
        
        if (timeBinDataExtractorClass != null)
        {
            try
            {
                extractor = (TimeBinDataExtractor) timeBinDataExtractorClass.newInstance();
            }
            catch (IllegalAccessException e)
            {
                logger.logp (Level.WARNING, CLASS, "getTimeBinDataExtractor", 
                        "Couldn't instantiate data extractor", new Object[] {timeBinDataExtractorClass, e});
            }
            catch (InstantiationException e)
            {
                logger.logp (Level.WARNING, CLASS, "getTimeBinDataExtractor", 
                        "Couldn't instantiate data extractor", new Object[] {timeBinDataExtractorClass, e});
            }
        }
        
        return extractor;
    }

    /** 
     * Methods needing more than one time bin group to produce its results 
     * <p>
     * Sub-presenters may well override this behavior. Here we only return those
     * reports that, on a request path base, is a child of the parent path.
     *
     * @param renderer alidentifier for the presenter style/class
     * @param originatingTimeSelection the selection whose figures are reported
     */
    public String[] getChildReports (String renderer, String parent, TimeSelection originatingTimeSelection)
    {
        ArrayList list = new ArrayList();
        
        String[] reports = getReports (renderer, originatingTimeSelection);
        
        if (reports != null)
        {
            for (int index = 0; index < reports.length; ++index)
            {
                String report = reports [index];
                
                logger.logp (Level.FINEST, CLASS, "getChildReports", "Checking for childness", new Object[] {report, new Integer (index)});
                
                // Null and empty report names are never children.
                if ((report != null) && (report.length() != 0))
                {
                    // The name is made absolute only for the check. "a/b" is tested as "/a/b",
                    // whose parent is "/a". The list still receives the unprefixed original.
                    if (!report.startsWith ("/"))
                    {
                        report = "/" + report;
                    }
                    
                    if (isChild (parent, report))
                    {
                        list.add (reports [index]);
                    }
                }
            }
        }
        
        return (String[]) list.toArray (new String[0]);
    }

    /**
     * Tells if <tt>report</tt> is a child of <tt>parent</tt>, in the presenter hierarchy.
     * <p>
     * The report is a child if the part of it before its last separator equals the
     * parent (an empty parent meaning the root "/"), and the two are not equal.
     */
    public boolean isChild (String parent, String report)
    {
        logger.entering (CLASS, "isChild", new Object[] {parent, report, reportPathSeparator});
        
        boolean childness = false;
        try
        {
            // parent must be non-null. An empty parent stands for the root.
            if (parent.length() == 0)
            {
                parent = "/";
            }
            
	        int lastSepIndex = report.lastIndexOf (reportPathSeparator);
	        String parentOfReport = null;
	        
	        // "/a/b" gives "/a" and "/a" gives "/". A name with no separator leaves parentOfReport
	        // null, so it is never a child.
	        if (lastSepIndex > 0)
	        {
	            parentOfReport = report.substring (0, lastSepIndex);
	        }
	        else if (lastSepIndex == 0)
	        {
	            parentOfReport = "/";
	        }
	        
            logger.logp (Level.FINEST, CLASS, "isChild", "Parent of report", new Object[] {parentOfReport, new Integer (lastSepIndex)});
	        
	        // Excludes report == parent, so "/" is not a child of itself even though its computed
	        // parent is "/".
	        childness = parent.equals (parentOfReport) && !parent.equals (report);
	        
	        return childness;
        }
        finally
        {
            logger.exiting (CLASS, "isChild", new Boolean (childness));
        }
    }

    /**
     * Gets the filtered and sorted set of bins from a original TimeBinGroup.
     *
     * @param context the analy/analyzer context of the time bins
     * @param tbg the TimeBinGroup with all TimeBins of importance
     * @param filter criteria on what to include and what not to include
     * @param comp sort on comparable TimeBins OR KeyedTimeBins
     * @param binCount how many bins to include OR -1 for "all"
     */
    public static TimeBin[] getFilteredAndSorted (AnalyzerContext context, TimeBinGroup tbg, 
    		TimeBinFilter filter, KeyedTimeBinComparator comp, int binCount, Vector keys)
    {
    	// A negative binCount means every key of the unfiltered group. The result array is sized
    	// before filtering.
    	if (binCount < 0)
    	{
	    	binCount = tbg.getKeyCount();
    	}
    	
    	TimeBin[] result = new TimeBin [binCount];
    	
    	// Filtering works on a copy, leaving tbg unchanged. tbg may be a cached group that must
    	// not be modified.
    	TimeBinGroup filteredTBG = context.getFilteredTimeBinGroupCopy (tbg, filter);
    		
    	// sort selected + plain filtered TimeBinGroup
    	context.sortTimeBinGroup (filteredTBG, comp, result, keys, 0);
    	
    	return result;    		
    }
    
    /**
     * Retrieves a string index limited list of bins, i.e. the sorted top list
     * or the "bottom end" of the list with a positive specified evaluation criterium.
     */
    public static TimeBin[] getTopList (AnalyzerContext context, TimeBinGroup tbg, String keyIndex, 
                                        boolean ascending, int maxCount, Vector keys)
    {
        // The key comparator is null, so ordering comes from the bin comparator alone.
        KeyedTimeBinComparator comp = new KeyedTimeBinComparator (null, new TimeBinIntComparator (ascending));
        TimeBinFilter filter = new StringFilter (keyIndex, null);
	    
        TimeBin[] result = getFilteredAndSorted (context, tbg, filter, comp, maxCount, keys);
        
        return result;
    }
    
    /**
     * Get the top list off of this current TimeBinGroup selection.
     */
    public TimeBin[] getTopList (TimeSelection timeSel, String keyIndex, 
                                boolean ascending, int maxCount, Vector keys)
    {
        AnalyzerContext context = getAnalyzerContext();
        // Requires the analyzer context to have been set.
        TimeBinGroup tbg = context.getTimeBinGroup (timeSel);
        
        return getTopList (context, tbg, keyIndex, ascending, maxCount, keys);
    }
    
    /**
     * Convert the key to a key in string format, suitable for presentation
     * in HTML or other GUI, like e.g. as a label on an axis.
     * <p>
     * May be overridden by sub-presenters.
     */
    public String presentKey (Object key)
    {
        // key must be non-null.
        return key.toString();
    }
}
