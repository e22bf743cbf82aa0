package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.CommonPresenter;
import com.dorvavia.statistics.KeyedTimeBin;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.Presenter;
import com.dorvavia.statistics.StatisticsResultSet;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinFilter;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.message.LogMsgFilterBasic;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.presentation.impl.PresenterSupport;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.statistics.time.TimeSelectionIterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The context of one analyzer registered in a {@link ManagerGeneric}: its
 * tree of resolutions ({@link TimeAccum}), a {@link TimeBinGroups} per
 * resolution, its message filters, its presenter and its storage.
 */
class ManagerAnalyzerContextImpl extends ManagerAnalyzerContext
{
	protected static final String CLASS = ManagerAnalyzerContextImpl.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	public static final int STATE_STOPPED = 0;
	public static final int STATE_STARTED = 1;

	protected ManagerGeneric manager;
	protected String name;
	protected Analyzer analyzer;
	protected AnalyzerConfiguration configuration;
	protected File storageDirectory;
	protected DefaultAnalyzerStorage storage = new DefaultAnalyzerStorage();
	protected Presenter presenter;
	protected int state = STATE_STARTED;

	/** The root, of resolution -1, holds the resolutions fed by messages. */
	protected TimeAccum timeAccum = new TimeAccum();
	/** TimeBinGroups by resolution. */
	protected Map timeBinGroups = new HashMap();

	/** Accepted message types, or null for all. */
	protected Set typeFilter;
	protected LogMsgFilterBasic basicFilter;

	ManagerAnalyzerContextImpl(ManagerGeneric manager, String name, Analyzer analyzer,
		AnalyzerConfiguration configuration, File storageDirectory)
	{
		this.manager = manager;
		this.name = name;
		this.analyzer = analyzer;
		this.storageDirectory = storageDirectory;
		if (configuration != null)
		{
			this.configuration = new SerializableAnalyzerConfiguration(configuration);
			basicFilter = new LogMsgFilterBasic(this.configuration);
		}
	}

	/** Creates the presenter named by the configuration; none without a configuration. */
	void createPresenter()
	{
		if (configuration != null)
		{
			presenter = PresenterSupport.createPresenter(
				configuration.getProperty(Analyzer.CONF_PRESENTERCLASS, CommonPresenter.class.getName()), this);
		}
	}

	public String getName()
	{
		return name;
	}

	public Analyzer getAnalyzer()
	{
		return analyzer;
	}

	public AnalyzerConfiguration getConfiguration()
	{
		return configuration;
	}

	public Manager getManager()
	{
		return manager;
	}

	public Presenter getPresenter()
	{
		return presenter;
	}

	public File getStorageDirectory()
	{
		return storageDirectory;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	// Resolutions

	public void addTimeAccumInfo(TimeResolution resolution, TimeResolution sourceResolution, long keepTimeMemory, long keepTimePersistent,
		int keepBins, boolean keepAccum)
	{
		TimeAccum accum = new TimeAccum(resolution, keepTimeMemory, keepTimePersistent, keepBins, keepAccum);
		synchronized (manager)
		{
			if (sourceResolution == null)
			{
				timeAccum.addHigherTimeAccum(accum);
			}
			else if (timeAccum.addHigherTimeAccumToSource(accum, sourceResolution) == 0)
			{
				throw new IllegalArgumentException(name + " has no resolution " + sourceResolution
					+ " to summarize " + resolution + " from");
			}
			timeBinGroups.put(resolution, new TimeBinGroups(resolution, manager));
		}
	}

	public TimeAccum getTimeAccum()
	{
		return timeAccum;
	}

	/** The resolutions fed by messages. */
	public List getResolutionList()
	{
		return timeAccum.getResolutionList();
	}

	/** The resolutions summarized from <tt>res</tt>. */
	public List getResolutionList(TimeResolution res)
	{
		return timeAccum.getResolutionList(res);
	}

	public List getResolutionsSourcedFrom(TimeResolution referenceResolution)
	{
		List list = getResolutionList(referenceResolution);
		return list == null ? new ArrayList() : new ArrayList(list);
	}

	/** The resolution that <tt>res</tt> is summarized from, or null when messages feed it. */
	TimeResolution getSourceResolution(TimeResolution res)
	{
		for (Iterator i = getTimeAccums().iterator(); i.hasNext();)
		{
			TimeAccum accum = (TimeAccum) i.next();
			if (accum.getResolutionList().contains(res))
			{
				return accum.getTimeResolution();
			}
		}
		return null;
	}

	/** Every TimeAccum of the tree but the root. */
	protected List getTimeAccums()
	{
		List result = new ArrayList();
		List todo = new ArrayList(timeAccum.getHigherTimeAccums());
		while (!todo.isEmpty())
		{
			TimeAccum accum = (TimeAccum) todo.remove(0);
			result.add(accum);
			todo.addAll(accum.getHigherTimeAccums());
		}
		return result;
	}

	public TimeBinGroups findTimeBinGroups(TimeResolution start)
	{
		return getTimeBinGroups(start);
	}

	public TimeBinGroups getTimeBinGroups(TimeResolution res)
	{
		return res == null ? null : (TimeBinGroups) timeBinGroups.get(res);
	}

	TimeMultiSelection getPersistentStorageMap(TimeResolution res)
	{
		TimeBinGroups groups = getTimeBinGroups(res);
		return groups == null ? null : groups.getPersistentStorageMap(this);
	}

	// Filters

	void filterAddType(String type)
	{
		if (typeFilter == null)
		{
			typeFilter = new HashSet();
		}
		typeFilter.add(type);
	}

	void filterRemoveType(String type)
	{
		if (typeFilter != null)
		{
			typeFilter.remove(type);
		}
	}

	void filterRemoveTypeFilter()
	{
		typeFilter = null;
	}

	public Iterator<String> getMessageTypes()
	{
		Set types = typeFilter == null ? new HashSet() : new HashSet(typeFilter);
		return types.iterator();
	}

	/** Accepts a message of a type in the type filter, if any, that the basic filter passes. */
	protected boolean accept(LogMsg logMsg)
	{
		if (typeFilter != null && !typeFilter.contains(logMsg.getType()))
		{
			return false;
		}
		return basicFilter == null || basicFilter.accept(logMsg);
	}

	// The message flow

	/**
	 * Counts the message into the group of its selection, for every resolution
	 * fed by messages. A selection newer than the open group closes that group
	 * and queues its saving, summarizing and the cleanups.
	 */
	void message(LogMsg msg)
	{
		for (Iterator i = getResolutionList().iterator(); i.hasNext();)
		{
			TimeResolution res = (TimeResolution) i.next();
			TimeSelection selection = res.createSelection(msg.getTime());
			TimeBinGroups groups = getTimeBinGroups(res);
			TimeSelection current = groups.getNewestTimeSelection();
			if (current == null || selection.compareTo(current) > 0)
			{
				if (current != null)
				{
					analyzer.lastCallBeforeClose(current, this);
				}
				createAndStoreTimeBinGroupImpl(selection);
				setupNewTimeBinGroup(current, selection);
				if (current != null)
				{
					closeTimeBinGroupBefore(selection);
					long time = current.getStartTime();
					manager.addTask(new TaskPersistentStore(time, this, current));
					manager.addTask(new TaskSummarize(time, this, current, selection));
					manager.addTask(new TaskMemoryCleanup(time, this, selection));
					manager.addTask(new TaskPersistentCleanup(time, this, selection));
				}
			}
			TimeBinGroupImpl group = findTimeBinGroup(selection, false);
			// A message for a group that is closed or gone comes too late to count.
			if (group != null && !group.isClosed())
			{
				analyzer.message(msg, selection, this);
			}
		}
	}

	TimeBinGroupImpl createAndStoreTimeBinGroupImpl(TimeSelection selection)
	{
		TimeBinGroupImpl group = new TimeBinGroupImpl(selection);
		getTimeBinGroups(selection.getTimeResolution()).putTimeBinGroup(group);
		return group;
	}

	/**
	 * The group of the selection held in memory, or, with <tt>orLast</tt>,
	 * the newest one when there is none for the selection.
	 */
	public TimeBinGroupImpl findTimeBinGroup(TimeSelection selection, boolean orLast)
	{
		TimeBinGroups groups = getTimeBinGroups(selection.getTimeResolution());
		if (groups == null)
		{
			return null;
		}
		TimeBinGroupImpl group = groups.getTimeBinGroupInternal(selection);
		if (group == null && orLast)
		{
			group = (TimeBinGroupImpl) groups.getNewest();
		}
		return group;
	}

	/**
	 * The group of the selection in memory, created when missing and
	 * <tt>createNew</tt> is set. With <tt>nullIfClosed</tt> a closed group is
	 * given as null.
	 */
	protected TimeBinGroupImpl getTimeBinGroup(TimeSelection selection, boolean nullIfClosed, boolean createNew)
	{
		TimeBinGroupImpl group = findTimeBinGroup(selection, false);
		if (group == null && createNew && getTimeBinGroups(selection.getTimeResolution()) != null)
		{
			group = createAndStoreTimeBinGroupImpl(selection);
		}
		if (group != null && nullIfClosed && group.isClosed())
		{
			return null;
		}
		return group;
	}

	public TimeBin findTimeBin(TimeSelection timeSelection, Object key, Object typeName)
	{
		TimeBinGroupImpl group = getTimeBinGroup(timeSelection, false, true);
		return group == null ? null : findTimeBin(group, key, typeName);
	}

	/**
	 * The bin of the key, created by the analyzer from the template
	 * <tt>typeName</tt> when the group has none.
	 */
	public TimeBin findTimeBin(TimeBinGroup timeBinGroup, Object key, Object typeName)
	{
		synchronized (timeBinGroup)
		{
			TimeBin bin = timeBinGroup.getTimeBin(key);
			if (bin == null)
			{
				bin = analyzer.createTimeBin(timeBinGroup.getTimeSelection(), typeName, key);
				timeBinGroup.putTimeBin(key, bin);
			}
			return bin;
		}
	}

	void setupNewTimeBinGroup(TimeSelection closedItem, TimeSelection newTbg)
	{
		TimeBinGroupImpl closed = closedItem == null ? null : findTimeBinGroup(closedItem, false);
		setupNewTimeBinGroup(closed, findTimeBinGroup(newTbg, false));
	}

	void setupNewTimeBinGroup(TimeBinGroupImpl closedItem, TimeBinGroupImpl newTbg)
	{
		analyzer.setupNewTimeBinGroup(closedItem, newTbg, this);
	}

	/** Closes every open group of the resolution of <tt>opened</tt> that lies before it. */
	void closeTimeBinGroupBefore(TimeSelection opened)
	{
		TimeBinGroups groups = getTimeBinGroups(opened.getTimeResolution());
		for (Iterator i = groups.getTimeSelections().values().iterator(); i.hasNext();)
		{
			TimeBinGroupImpl group = (TimeBinGroupImpl) i.next();
			if (!group.isClosed() && group.getTimeSelection().compareTo(opened) < 0)
			{
				group.close();
			}
		}
	}

	/** Closes the open groups, as at shutdown, and saves them. */
	void closeAndSaveOpenGroups()
	{
		for (Iterator i = timeBinGroups.values().iterator(); i.hasNext();)
		{
			TimeBinGroups groups = (TimeBinGroups) i.next();
			for (Iterator j = groups.getTimeSelections().values().iterator(); j.hasNext();)
			{
				TimeBinGroupImpl group = (TimeBinGroupImpl) j.next();
				if (!group.isClosed())
				{
					analyzer.lastCallBeforeClose(group.getTimeSelection(), this);
					group.close();
					try
					{
						checkSaveTimeBinGroup(group.getTimeSelection());
					}
					catch (Exception e)
					{
						logger.logp(Level.WARNING, CLASS, "closeAndSaveOpenGroups", "Could not save " + group, e);
					}
				}
			}
		}
	}

	// Tasks

	/**
	 * Summarizes every selection that closing <tt>closed</tt> makes ready, and
	 * goes on up the tree. A selection that starts after <tt>closed</tt> ends
	 * is passed over, since no message came between <tt>closed</tt> and
	 * <tt>opened</tt>, and so is an up-to selection whose complete selection
	 * is ready too.
	 */
	void checkForSummary(TimeSelection closed, TimeSelection opened)
	{
		List ready = timeAccum.getReadyToSummarizeInTree(closed, opened);
		if (ready == null)
		{
			return;
		}
		for (Iterator i = ready.iterator(); i.hasNext();)
		{
			TimeSelection selection = (TimeSelection) i.next();
			if (selection.getStartTime() > closed.getLastTime() || (selection.getUpToTime() >= 0
				&& ready.contains(selection.getTimeResolution().createSelection(selection.getStartTime()))))
			{
				continue;
			}
			summarizeSelection(selection, closed.getTimeResolution());
		}
		for (Iterator i = timeAccum.getResolutionList(closed.getTimeResolution()).iterator(); i.hasNext();)
		{
			TimeResolution higher = (TimeResolution) i.next();
			TimeSelection higherClosed = higher.createSelection(closed.getStartTime());
			TimeSelection higherOpened = higher.createSelection(opened.getStartTime());
			if (higherOpened.compareTo(higherClosed) > 0)
			{
				checkForSummary(higherClosed, higherOpened);
			}
		}
	}

	/**
	 * Summarizes a selection from the groups of the source resolution that it
	 * covers into a new closed group, held in memory and queued for saving.
	 * An up-to selection replaces the older ones of its start; a complete one
	 * replaces them all.
	 */
	TimeBinGroupImpl summarizeSelection(TimeSelection selection, TimeResolution source)
	{
		TimeBinGroups groups = getTimeBinGroups(selection.getTimeResolution());
		TimeBinGroupImpl target = new TimeBinGroupImpl(selection);
		TimeBinGroupImpl previous = findTimeBinGroup(selection.previous(), false);
		analyzer.summarize(selection.getCoveredTimeSelectionIterator(source), previous, target, this);
		target.close();
		for (Iterator i = groups.getTimeSelections().keySet().iterator(); i.hasNext();)
		{
			TimeSelection held = (TimeSelection) i.next();
			if (held.getUpToTime() >= 0 && held.getStartTime() == selection.getStartTime())
			{
				groups.removeTimeBinGroup(held);
			}
		}
		groups.putTimeBinGroup(target);
		manager.internalLog(name, "summarize", selection);
		manager.addTask(new TaskPersistentStore(selection.getLastTime(), this, selection));
		return target;
	}

	/**
	 * Saves a closed, non-empty group, and records its selection as the safe time.
	 */
	void checkSaveTimeBinGroup(TimeSelection selection) throws Exception
	{
		if (storageDirectory == null)
		{
			return;
		}
		TimeBinGroups groups = getTimeBinGroups(selection.getTimeResolution());
		TimeBinGroupImpl group = groups.getTimeBinGroupInternal(selection);
		if (group == null)
		{
			group = groups.getTimeBinGroupSoft(selection, this, true);
		}
		if (group != null && group.isClosed())
		{
			if (group.getKeyCount() > 0)
			{
				saveTimeBinGroup(group);
			}
			manager.writeSafeTimeSaved(selection);
		}
	}

	public void saveTimeBinGroup(TimeSelection selection) throws Exception
	{
		TimeBinGroupImpl group = findTimeBinGroup(selection, false);
		if (group != null)
		{
			saveTimeBinGroup(group);
		}
	}

	/**
	 * Saves the group; the saved up-to groups of its start that it replaces
	 * are removed.
	 */
	public void saveTimeBinGroup(TimeBinGroup timeBinGroup) throws Exception
	{
		TimeSelection selection = timeBinGroup.getTimeSelection();
		storage.save(timeBinGroup, this);
		storage.removeAccumBefore(selection, this);
		if (selection.getUpToTime() < 0)
		{
			getTimeBinGroups(selection.getTimeResolution()).addToPersistentStorageMap(selection);
		}
		manager.internalLog(name, "save", selection);
	}

	/**
	 * Moves the closed groups that are older than their resolution's keep time
	 * out of memory, into the soft cache.
	 */
	void checkForMemoryCleanup(TimeSelection opened)
	{
		for (Iterator i = getTimeAccums().iterator(); i.hasNext();)
		{
			TimeAccum accum = (TimeAccum) i.next();
			if (accum.getKeepTimeMemory() < 0)
			{
				continue;
			}
			TimeBinGroups groups = getTimeBinGroups(accum.getTimeResolution());
			for (Iterator j = groups.getTimeSelections().values().iterator(); j.hasNext();)
			{
				TimeBinGroupImpl group = (TimeBinGroupImpl) j.next();
				if (group.isClosed() && !accum.keepInMemory(group.getTimeSelection().getLastTime()))
				{
					groups.removeTimeBinGroup(group.getTimeSelection());
					manager.internalLog(name, "memorycleanup", group.getTimeSelection());
				}
			}
		}
	}

	/**
	 * Removes the saved groups that are older than their resolution's keep
	 * time, and all but the newest keepBins.
	 */
	void checkForPersistentCleanup(TimeSelection opened) throws Exception
	{
		if (storageDirectory == null)
		{
			return;
		}
		for (Iterator i = getTimeAccums().iterator(); i.hasNext();)
		{
			TimeAccum accum = (TimeAccum) i.next();
			TimeBinGroups groups = getTimeBinGroups(accum.getTimeResolution());
			TimeMultiSelection stored = groups.getPersistentStorageMap(this);
			if (stored != null && accum.getKeepTimePersistent() > 0)
			{
				long oldest = System.currentTimeMillis() - accum.getKeepTimePersistent();
				List old = new ArrayList();
				for (TimeSelectionIterator j = stored.timeSelectionIterator(); j.hasNext();)
				{
					TimeSelection selection = j.nextTimeSelection();
					if (selection.getLastTime() < oldest)
					{
						old.add(selection);
					}
				}
				for (Iterator j = old.iterator(); j.hasNext();)
				{
					removePersistent((TimeSelection) j.next());
				}
			}
			if (stored != null && accum.getKeepBins() >= 0)
			{
				groups.keepOnlyPersistent(this, accum.getKeepBins());
			}
		}
	}

	void removePersistent(TimeSelection sel) throws Exception
	{
		storage.remove(sel, this);
		getTimeBinGroups(sel.getTimeResolution()).removeFromPersistentStorageMap(sel);
		manager.internalLog(name, "remove", sel);
	}

	void analyzerLoad(TimeBinGroup newtbg, TimeBinFilter filter) throws Exception
	{
		storage.load(newtbg, this, filter);
	}

	TimeMultiSelection analyzerGetStoredInfo(TimeResolution res) throws Exception
	{
		return storage.getStoredInfo(res, this);
	}

	// Reads

	/** The group of the selection, from memory, the soft cache or storage. */
	public TimeBinGroup getTimeBinGroup(TimeSelection ts)
	{
		TimeBinGroups groups = getTimeBinGroups(ts.getTimeResolution());
		return groups == null ? null : groups.getTimeBinGroup(ts, this, storageDirectory != null, false);
	}

	public TimeBinGroup getClosedTimeBinGroup(TimeSelection ts)
	{
		TimeBinGroups groups = getTimeBinGroups(ts.getTimeResolution());
		return groups == null ? null : groups.getTimeBinGroup(ts, this, storageDirectory != null, true);
	}

	public ThinTimeBinGroup getThinTimeBinGroup(TimeSelection timeSelection)
	{
		return getTimeBinGroup(timeSelection);
	}

	public ThinTimeBinGroup getLatestThinTimeBinGroup(TimeResolution timeResolution, boolean closedOnly)
	{
		TimeSelection selection = getLatestNonEmptyTimeSelection(timeResolution, closedOnly);
		return selection == null ? null : getTimeBinGroup(selection);
	}

	/**
	 * The complete selections of the resolution held in memory or saved, or
	 * null when there are none.
	 */
	public TimeMultiSelection getAvailableTimeBinGroups(TimeResolution timeResolution)
	{
		TimeBinGroups groups = getTimeBinGroups(timeResolution);
		if (groups == null)
		{
			return null;
		}
		TimeMultiSelection available = new TimeMultiSelection();
		for (Iterator i = groups.getTimeSelections().keySet().iterator(); i.hasNext();)
		{
			TimeSelection selection = (TimeSelection) i.next();
			if (selection.getUpToTime() < 0)
			{
				available.union(selection);
			}
		}
		TimeMultiSelection stored = storageDirectory == null ? null : groups.getPersistentStorageMap(this);
		if (stored != null)
		{
			synchronized (stored)
			{
				for (TimeSelectionIterator i = stored.timeSelectionIterator(); i.hasNext();)
				{
					available.union(i.nextTimeSelection());
				}
			}
		}
		return available.getFirst() == null ? null : available;
	}

	/**
	 * The newest complete selection of the resolution whose group holds keys,
	 * in memory or saved (saved groups are closed and never empty).
	 */
	TimeSelection getLatestNonEmptyTimeSelection(TimeResolution res, boolean closedOnly)
	{
		TimeBinGroups groups = getTimeBinGroups(res);
		if (groups == null)
		{
			return null;
		}
		TimeSelection latest = null;
		for (Iterator i = groups.getTimeSelectionsNewestFirst().values().iterator(); i.hasNext();)
		{
			TimeBinGroupImpl group = (TimeBinGroupImpl) i.next();
			if (group.getTimeSelection().getUpToTime() < 0 && group.getKeyCount() > 0
				&& (group.isClosed() || !closedOnly))
			{
				latest = group.getTimeSelection();
				break;
			}
		}
		TimeMultiSelection stored = storageDirectory == null ? null : groups.getPersistentStorageMap(this);
		TimeSelection saved = stored == null ? null : stored.getLast();
		if (saved != null && (latest == null || saved.compareTo(latest) > 0))
		{
			latest = saved;
		}
		return latest;
	}

	/**
	 * The groups of the resolution held in memory that start within the
	 * selection, up-to ones included, as StatisticsResults.
	 */
	public List getSelectionsWithGroups(TimeSelection selection, TimeResolution resultResolution)
	{
		List result = new ArrayList();
		TimeBinGroups groups = getTimeBinGroups(resultResolution);
		if (groups != null)
		{
			for (Iterator i = groups.getTimeSelections().values().iterator(); i.hasNext();)
			{
				TimeBinGroup group = (TimeBinGroup) i.next();
				long start = group.getTimeSelection().getStartTime();
				if (start >= selection.getStartTime() && start <= selection.getLastTime())
				{
					result.add(new StatisticsResultImpl(group.getTimeSelection(), group));
				}
			}
		}
		return result;
	}

	public StatisticsResultSet getSelectedTimeBins(TimeSelection selectedTime, TimeResolution timeResolution, Object key)
	{
		StatisticsResultSetImpl result = new StatisticsResultSetImpl(selectedTime, timeResolution, key);
		for (Iterator i = selectedTime.getCoveredTimeSelectionIterator(timeResolution); i.hasNext();)
		{
			TimeSelection selection = (TimeSelection) i.next();
			TimeBinGroup group = getTimeBinGroup(selection);
			result.add(new StatisticsResultImpl(selection, group == null ? null : group.getTimeBin(key)));
		}
		return result;
	}

	public StatisticsResultSet getSelectedTimeBinGroups(TimeSelection selectedTime, TimeResolution timeResolution)
	{
		StatisticsResultSetImpl result = new StatisticsResultSetImpl(selectedTime, timeResolution, null);
		List found = new ArrayList();
		for (Iterator i = selectedTime.getCoveredTimeSelectionIterator(timeResolution); i.hasNext();)
		{
			TimeBinGroup group = getTimeBinGroup((TimeSelection) i.next());
			if (group != null)
			{
				found.add(group);
			}
		}
		Collections.sort(found, new TimeGroupComparator(true));
		for (Iterator i = found.iterator(); i.hasNext();)
		{
			TimeBinGroup group = (TimeBinGroup) i.next();
			result.add(new StatisticsResultImpl(group.getTimeSelection(), group));
		}
		return result;
	}

	/**
	 * Summarizes the groups of the finest resolution fed by messages from
	 * <tt>fromTime</tt> up to <tt>toTime</tt> into a new group, keyed by the
	 * selection holding <tt>fromTime</tt>.
	 */
	public TimeBinGroup summarize(long fromTime, long toTime)
	{
		List resolutions = getResolutionList();
		if (resolutions.isEmpty())
		{
			return null;
		}
		TimeResolution res = (TimeResolution) resolutions.get(0);
		List sources = new ArrayList();
		for (TimeSelection sel = res.createSelection(fromTime); sel.getStartTime() < toTime; sel = sel.next())
		{
			sources.add(sel);
		}
		TimeBinGroupImpl target = new TimeBinGroupImpl(res.createSelection(fromTime));
		analyzer.summarize(sources.iterator(), null, target, this);
		return target;
	}

	// Sorting and copying

	public Vector sortTimeBinGroup(TimeBinGroup tbg, Comparator comp)
	{
		KeyedTimeBin[] bins = tbg.getKeyTimeBins();
		Arrays.sort(bins, comp);
		Vector keys = new Vector();
		for (int i = 0; i < bins.length; i++)
		{
			keys.addElement(bins[i].key);
		}
		return keys;
	}

	/**
	 * Sorts the group's keyed bins with <tt>comp</tt> and fills <tt>result</tt>
	 * from <tt>pos</tt> with the first ones, adding their keys to
	 * <tt>sortedKeysResult</tt>.
	 */
	public void sortTimeBinGroup(TimeBinGroup groupResult, Comparator comp, TimeBin[] result, Vector sortedKeysResult, int pos)
	{
		KeyedTimeBin[] bins = groupResult.getKeyTimeBins();
		Arrays.sort(bins, comp);
		for (int i = 0; i < bins.length && pos + i < result.length; i++)
		{
			result[pos + i] = bins[i].bin;
			if (sortedKeysResult != null)
			{
				sortedKeysResult.addElement(bins[i].key);
			}
		}
	}

	public TimeBinGroup createTimeBinGroup(TimeSelection timeSel, Vector sortedKeys, TimeBin[] emptyBinTemplate)
	{
		TimeBinGroup source = getTimeBinGroup(timeSel);
		TimeBinGroupImpl result = new TimeBinGroupImpl(timeSel, new LinkedHashMap());
		for (int i = 0; i < sortedKeys.size(); i++)
		{
			Object key = sortedKeys.elementAt(i);
			TimeBin bin = source == null ? null : source.getTimeBin(key);
			if (bin == null && emptyBinTemplate != null && emptyBinTemplate.length > 0)
			{
				bin = emptyBinTemplate[Math.min(i, emptyBinTemplate.length - 1)].create();
			}
			result.putTimeBin(key, bin);
		}
		return result;
	}

	public TimeBin[][] sortTimeBinGroups(TimeSelection[] times, int sortIndex, Comparator comp,
		Vector sortedKeysResult, int maxEntries, int sortScratchpadIndex)
	{
		TimeBinGroup[] tbgs = new TimeBinGroup[times.length];
		for (int i = 0; i < times.length; i++)
		{
			tbgs[i] = getTimeBinGroup(times[i]);
		}
		return sortTimeBinGroups(tbgs, sortIndex, comp, sortedKeysResult, maxEntries, sortScratchpadIndex);
	}

	/**
	 * Sorts the keys of the group at <tt>sortIndex</tt> and gives, per group,
	 * the bins of the first <tt>maxEntries</tt> of them (all when negative).
	 */
	public TimeBin[][] sortTimeBinGroups(TimeBinGroup[] tbgs, int sortIndex, Comparator comp,
		Vector sortedKeysResult, int maxEntries, int sortScratchpadIndex)
	{
		Vector keys = tbgs[sortIndex] == null ? new Vector() : sortTimeBinGroup(tbgs[sortIndex], comp);
		int count = maxEntries < 0 ? keys.size() : Math.min(maxEntries, keys.size());
		TimeBin[][] result = new TimeBin[tbgs.length][count];
		for (int j = 0; j < count; j++)
		{
			sortedKeysResult.addElement(keys.elementAt(j));
			for (int i = 0; i < tbgs.length; i++)
			{
				result[i][j] = tbgs[i] == null ? null : tbgs[i].getTimeBin(keys.elementAt(j));
			}
		}
		return result;
	}

	public TimeBinGroup getFilteredTimeBinGroupCopy(TimeSelection ts, TimeBinFilter selector, boolean copyActualBins)
	{
		TimeBinGroup group = getTimeBinGroup(ts);
		if (group == null)
		{
			return null;
		}
		TimeBinGroup copy = TimeBinGroups.filterTimeBinGroup(group, selector);
		return copyActualBins ? copy : deepCopy(copy);
	}

	public TimeBinGroup getFilteredTimeBinGroupCopy(TimeBinGroup tbg, TimeBinFilter selector)
	{
		return TimeBinGroups.filterTimeBinGroup(tbg, selector);
	}

	public TimeBinGroup getKeySelectedTimeBinGroupCopy(TimeSelection ts, Iterator selectedKeyIter, boolean copyActualBins)
	{
		TimeBinGroup group = getTimeBinGroup(ts);
		if (group == null)
		{
			return null;
		}
		TimeBinGroupImpl copy = new TimeBinGroupImpl(ts);
		while (selectedKeyIter.hasNext())
		{
			Object key = selectedKeyIter.next();
			copy.putTimeBin(key, group.getTimeBin(key));
		}
		copy.copyScratchpad(group);
		if (group.isClosed())
		{
			copy.close();
		}
		return copyActualBins ? copy : deepCopy(copy);
	}

	/** A copy of the group whose bins are copies too, made by serialization. */
	protected TimeBinGroup deepCopy(TimeBinGroup group)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(group);
			oos.close();
			return (TimeBinGroup) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot copy " + group + ": " + e);
		}
	}

	// Descriptions

	public String toString(TimeResolution res)
	{
		return toString(res, false);
	}

	public String toString(TimeResolution res, boolean full)
	{
		TimeBinGroups groups = getTimeBinGroups(res);
		if (groups == null)
		{
			return name + ": no resolution " + res;
		}
		return full ? groups.toString() : name + ": " + groups.getTimeSelections().size() + " groups of " + res;
	}

	public String ownToString()
	{
		return "[ManagerAnalyzerContext: name=" + name + ", resolutions=" + timeAccum + ", storage=" + storageDirectory + "]";
	}

	public String toString()
	{
		return ownToString();
	}
}
