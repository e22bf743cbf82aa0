package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.TimeBinFilter;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.List;

/**
 * This is a class that is shared between manager and analyzers and used to convey information between them.
 * It is used both to encapsulate state information for an analyzer used by the manager.
 * Also it is given to analyzers so they can access the managers methods and other state information (such
 * as the configuration).
 */
abstract class ManagerAnalyzerContext implements ServerAnalyzerContext
{
	/**
	 * Just simple add accum info. For testing purposes. And to get store tmp info in the stream.
	 */
	public abstract void addTimeAccumInfo(TimeResolution resolution, TimeResolution sourceResolution, long keepTimeMemory, long keepTimePersistent, int keepBins, boolean keepAccum);

	/**
	 * Returns the accumulator used for time statistics; no null contract is stated here.
	 */
	public abstract TimeAccum getTimeAccum();

	/**
	 * Raw List with no element type, so callers must cast each entry.
	 */
	public abstract List getResolutionList();

	public abstract List getResolutionList(TimeResolution res);

	public abstract TimeBinGroups findTimeBinGroups(TimeResolution res);

	/**
	 * The state is a plain int whose values are defined by implementations, not by this class.
	 */
	public abstract int getState();

	public abstract void setState(int state);

	/**
	 * Package-private, so only code in this package can create and store a group; analyzers see
	 * only the ServerAnalyzerContext side.
	 */
	abstract TimeBinGroupImpl createAndStoreTimeBinGroupImpl(TimeSelection selection);

	public abstract TimeBinGroupImpl findTimeBinGroup(TimeSelection selection, boolean orLast);

	/**
	 * Close all groups before selection. Should be called before the
	 * new time bin groups will be setup as new selection.
	 */
	abstract void closeTimeBinGroupBefore(TimeSelection opened);

	/**
	 * Do stats calculated (close groups and fire events). Should only called from the maint task in manager.
	 */
	abstract void checkForSummary(TimeSelection closed, TimeSelection opened);

	/**
	 * Do memory cleanup. Should only called from the maint task in manager.
	 */
	abstract void checkForMemoryCleanup(TimeSelection opened);

	/**
	 * Do persistent cleanup. Should only called from the maint task in manager.
	 */
	abstract void checkForPersistentCleanup(TimeSelection opened) throws Exception;

	/**
	 * Remove a certain time selection from persistent storage.
	 */
	abstract void removePersistent(TimeSelection sel) throws Exception;

	abstract void analyzerLoad(TimeBinGroup newtbg, TimeBinFilter filter) throws Exception;

	abstract TimeMultiSelection analyzerGetStoredInfo(TimeResolution res) throws Exception;

	/**
	 * This method must be called when both the analyzer and the caller are in an exit state,
	 * to make sure the data is persistently stored.
	 */
	public abstract void saveTimeBinGroup(TimeSelection selection) throws Exception;

	public abstract void saveTimeBinGroup(TimeBinGroup timeBinGroup) throws Exception;

	/**
	 * TaskPersistentStore.service calls this with its closed selection. It runs on the thread
	 * draining the TaskQueue at priority 90, ahead of any queued summary or cleanup task.
	 */
	abstract void checkSaveTimeBinGroup(TimeSelection selection) throws Exception;

	/**
	 * Setup a new time bin group.
	 * @see #setupNewTimeBinGroup(TimeBinGroupImpl, TimeBinGroupImpl)
	 */
	abstract void setupNewTimeBinGroup(TimeSelection closedItem, TimeSelection newTbg);

	/**
	 * Setup a new time bin group. The matching aggregation groups from lower resolutions will
	 * be chained back, the filter will also be copied from the previous time bin group.
	 * @param closedItem The lower resolution time bin group without storage yet. If null this
	 * 		  will imply that this item doesn't exist yet and is created new. 
	 * @param newTbg The new lower resolution time bin group. Which is the child of the closedItem.
	 */
	abstract void setupNewTimeBinGroup(TimeBinGroupImpl closedItem, TimeBinGroupImpl newTbg);

	public abstract String toString(TimeResolution res);

	public abstract String toString(TimeResolution res, boolean full);

	public abstract String ownToString();

	/**
	 * Also a raw List; the element type is left to the implementation.
	 */
	public abstract List getSelectionsWithGroups(TimeSelection selection, TimeResolution resultResolution);

	/**
	 * Decides per message whether this context takes a log message; implementations define the
	 * rule.
	 */
	protected abstract boolean accept(LogMsg logMsg);

	protected abstract TimeBinGroupImpl getTimeBinGroup(TimeSelection selection, boolean nullIfClosed, boolean createNew);

	public abstract TimeBinGroups getTimeBinGroups(TimeResolution res);

	/**
	 * Package-private, like the other storage helpers, so analyzers outside this package cannot
	 * reach it.
	 */
	abstract TimeMultiSelection getPersistentStorageMap(TimeResolution res);
}
