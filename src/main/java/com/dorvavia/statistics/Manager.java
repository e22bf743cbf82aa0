package com.dorvavia.statistics;

import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

/** 
 * General named statistics manager.
 * 
 * This interface is very general in that it serves to let 
 * all submodules to be remotely available. It is important
 * to know that each member is a global entity, that is,
 * it provides one shared bucket for statistics of each
 * type. 
 * <p>
 * Something through extremely mundane implementations of this
 * interface preferably tries to distribute the load in the best
 * possible way.
 * <p>
 * Some of the main parts of the manager contractor are the
 * ability to store incoming time bins properly and let them
 * be added into the previous time bins appropriately.
 */
public interface Manager
    extends ThinManager
{
    /** Local socket module name. */
    public static final String MODULE_NAME = "StatisticsManager";

    /** Client module name. */
    public static final String CLIENT_MODULE_NAME = MODULE_NAME + "Client";
    
    /**
     * Returns the particular analyzer contained within named by a given name, if the
     * analyzer exists. Otherwise null.
     */
    public AnalyzerContext getAnalyzerContext (String name);
    
    /** 
     * This method gets the particular TimeBinGroup selection, based on a 
     * TimeSelection. The reason for this is, that a client should not be 
     * bothered with mechanics of retrieving the requested data, rather then
     * being order by interval and name. Not even worse, the client should not have to 
     * know which context is responsible for which data.
     */
    public TimeBinGroup getTimeBinGroup (String analyzerName, TimeSelection ts);
    
    /**
     * Gets the timebin group, like above, but creates the timebin group if creation is true.
     */
    public TimeBinGroup getTimeBinGroup (String analyzerName, TimeSelection ts, boolean create);

    /**
     * Checks availability of time bin groups within an analyzer context.
     * This function is intended to be used by presenters, so they can adequately respond
     * to user requests to "next cycle" without encountering nullpointers.
     * The method looks at the specified TimeSelection (if any) and get all those 
     * TimeBinGroups that may be addressed at this TimeSelection (i.e. coarser or same 
     * resolution) or looks for finer resolutions below.
     * <p>
     * In case of the latter, the walker returned by the multi selection is iterated with
     * the same starting interval as is already given, and every piece fetched will yield a
     * successful retrieval. If the analyzer cannot supply even one of these, it is considered
     * as unavailable. Otherwise the multiselection will be returned, including the addressable interval
     * mentioned above.
     * 
     * @return a TimeMultiSelection at the same level as timeResolution (or lower)
     */
    public TimeMultiSelection getAvailableTimeBinGroups (String analyzerName, TimeResolution timeResolution);
    
    /**
     * See if there are any interesting data contained within this analyzer context.
     * Even though it is discouraged, you may also use this method to make the more or 
     * less obvious finding which analyzer is the interesting one for the moment.
     * <p>
     * The semantics of "interesting data" here is approximately "What is the most interesting 
     * TimeSelection I would get if I asked now?".
     * 
     * @param analyzerName the analyzer context to check for interesting data
     * @param timeResolution the resolution of interest
     * @param closedOnly only closed groups count
     */
    public TimeSelection getLatestNonEmptyTimeSelection (String analyzerName, TimeResolution timeResolution, boolean closedOnly);
    
    /**
     * Returns true if this manager is a client. Applications using
     * a manager may reflect this as an UI element.
     */
    public boolean isClient();

    /**
     * Returns true if this manager accepts clients. Applications 
     * that use a manager can reflect this in their UI or functionality. 
     */
    public boolean isServer();

    /**
     * Make sure this manager advertises itself as a relevant service for
     * remote clients. If the manager is already advertising itself, nothing
     * will happen. 
     * <p>
     * Use this method if the manager was started up as thin client but
     * you want to use it to offer services to other nodes.
     */
    public void ensureClientService ();
}
