package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgConsumer;
import com.dorvavia.statistics.server.ServerManager;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The statistics manager of a server. It hands each log message to the
 * contexts of its registered analyzers, which count it into the open time bin
 * groups, and runs the tasks that save, summarize and clean up the groups that
 * time has closed.
 * <p>
 * A manager built with a configuration counts its own operations in an
 * internal manager, see {@link #getInternalManager()}; one built without
 * (the internal one itself) counts nothing. Without a storage directory
 * nothing is saved.
 */
public class ManagerGeneric
	implements ServerManager, ManagerInternal, LogMsgConsumer
{
	protected static final String CLASS = ManagerGeneric.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	/** Name of the file in the storage directory that holds the newest saved selection. */
	public static final String SAFE_TIME_SAVED_FILE = "safetimesaved.sel";

	protected ManagerConfig config;
	protected Calendar calendar;
	protected File storageDirectory;

	/** Contexts by name, in registration order. */
	protected Map contexts = new LinkedHashMap();
	/** Contexts by analyzer. */
	protected Map analyzerContexts = new HashMap();

	protected TaskQueue taskQueue = new TaskQueue();
	protected Thread taskThread;
	protected volatile boolean taskHandlerRunning;
	protected volatile boolean running;

	protected InternalLogServer internalLogServer;
	protected long lastLogMsgTime;

	/** The selection last written to the safe time file. */
	protected TimeSelection safeTimeSaved;
	/** Messages at or before this time were saved before the manager started, and are passed over. */
	protected long passOverUntil = Long.MIN_VALUE;

	/**
	 * @param config the calendar to use, or null for the default calendar
	 * @param storageDirectory where groups are saved, or null to save nothing
	 */
	public ManagerGeneric(ManagerConfig config, File storageDirectory)
	{
		this.config = config;
		this.storageDirectory = storageDirectory;
		if (config != null && config.getCalendar() != null)
		{
			calendar = config.getCalendar();
		}
		else
		{
			calendar = Calendar.getInstance();
		}
		if (config != null)
		{
			internalLogServer = new InternalLogServer();
		}
		if (storageDirectory != null)
		{
			storageDirectory.mkdirs();
			readSafeTimeSaved();
		}
	}

	/**
	 * Writes the safe time format: an int version, then the selection.
	 */
	public static void writeSafeTimeSaved(DataOutputStream dos, TimeSelection selection) throws IOException
	{
		dos.writeInt(1);
		selection.write(dos);
		dos.flush();
	}

	/**
	 * Reads what {@link #writeSafeTimeSaved(DataOutputStream, TimeSelection)} wrote.
	 */
	public static TimeSelection readSafeTimeSaved(DataInputStream dis, Calendar calendar) throws IOException
	{
		// The version is not used.
		dis.readInt();
		return TimeSelection.create(dis, calendar);
	}

	protected void readSafeTimeSaved()
	{
		File file = new File(storageDirectory, SAFE_TIME_SAVED_FILE);
		try
		{
			DataInputStream dis = new DataInputStream(new FileInputStream(file));
			try
			{
				safeTimeSaved = readSafeTimeSaved(dis, calendar);
				passOverUntil = safeTimeSaved.getLastTime();
				logger.logp(Level.INFO, CLASS, "readSafeTimeSaved", "Passing over messages saved up to " + safeTimeSaved);
			}
			finally
			{
				dis.close();
			}
		}
		catch (FileNotFoundException e)
		{
			// Nothing saved yet.
		}
		catch (IOException e)
		{
			logger.logp(Level.WARNING, CLASS, "readSafeTimeSaved", "Could not read " + file, e);
		}
	}

	/**
	 * Records that a closed selection is saved, when it ends later than the one recorded before.
	 */
	synchronized void writeSafeTimeSaved(TimeSelection selection)
	{
		if (storageDirectory == null || selection.getUpToTime() >= 0
			|| (safeTimeSaved != null && selection.getLastTime() <= safeTimeSaved.getLastTime()))
		{
			return;
		}
		File file = new File(storageDirectory, SAFE_TIME_SAVED_FILE);
		try
		{
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
			try
			{
				writeSafeTimeSaved(dos, selection);
				safeTimeSaved = selection;
			}
			finally
			{
				dos.close();
			}
		}
		catch (IOException e)
		{
			logger.logp(Level.WARNING, CLASS, "writeSafeTimeSaved", "Could not write " + file, e);
		}
	}

	// Registration

	/**
	 * Creates the analyzer named by the configuration's <tt>analyzerClass</tt>,
	 * configures it and registers it under <tt>id</tt>.
	 */
	public void register(String id, AnalyzerConfiguration ac) throws IllegalArgumentException
	{
		String className = ac.getProperty("analyzerClass");
		Analyzer analyzer;
		try
		{
			analyzer = (Analyzer) Class.forName(className).newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Cannot create analyzer " + className + " for " + id + ": " + e);
		}
		analyzer.configure(ac);
		register(id, analyzer, ac);
	}

	/**
	 * Registers an analyzer under its name, or its class name when it has none.
	 */
	public void register(Analyzer analyzer) throws IllegalArgumentException
	{
		String name = analyzer.getName();
		if (name == null)
		{
			name = analyzer.getClass().getName();
		}
		register(name, analyzer, analyzer.getConfiguration());
	}

	protected synchronized void register(String id, Analyzer analyzer, AnalyzerConfiguration ac)
	{
		if (contexts.containsKey(id))
		{
			throw new IllegalArgumentException("Analyzer " + id + " is already registered");
		}
		File directory = null;
		if (storageDirectory != null)
		{
			directory = new File(storageDirectory, id);
			directory.mkdirs();
		}
		ManagerAnalyzerContextImpl context = new ManagerAnalyzerContextImpl(this, id, analyzer, ac, directory);
		contexts.put(id, context);
		analyzerContexts.put(analyzer, context);
		analyzer.setManager(this);
		analyzer.init(context);
		context.createPresenter();
		logger.logp(Level.FINE, CLASS, "register", "Registered analyzer " + id);
	}

	public synchronized void unregister(Analyzer analyzer)
	{
		ManagerAnalyzerContextImpl context = (ManagerAnalyzerContextImpl) analyzerContexts.remove(analyzer);
		if (context != null)
		{
			contexts.remove(context.getName());
		}
	}

	/**
	 * Adds a resolution to the analyzer: summarized from <tt>accumResolution</tt>,
	 * or fed by messages when that is null.
	 *
	 * @param keepTimeMemory ms to keep closed groups in memory, negative for ever
	 * @param keepTimePersistent ms to keep saved groups, 0 or less for ever
	 * @param keepBins how many saved groups to keep, negative for all
	 * @param keepAccum also summarize the up-to selections of the resolution
	 */
	public void addTimeAccumInfo(Analyzer analyzer, TimeResolution timeResolution, TimeResolution accumResolution,
		long keepTimeMemory, long keepTimePersistent, int keepBins, boolean keepAccum)
	{
		ManagerAnalyzerContextImpl context = getContext(analyzer);
		context.addTimeAccumInfo(timeResolution, accumResolution, keepTimeMemory, keepTimePersistent, keepBins, keepAccum);
	}

	protected ManagerAnalyzerContextImpl getContext(Analyzer analyzer)
	{
		ManagerAnalyzerContextImpl context = (ManagerAnalyzerContextImpl) analyzerContexts.get(analyzer);
		if (context == null)
		{
			throw new IllegalArgumentException("Analyzer is not registered: " + analyzer);
		}
		return context;
	}

	protected ManagerAnalyzerContextImpl getContext(String name)
	{
		return (ManagerAnalyzerContextImpl) contexts.get(name);
	}

	protected synchronized List getContexts()
	{
		return new ArrayList(contexts.values());
	}

	public void start(Analyzer analyzer)
	{
		getContext(analyzer).setState(ManagerAnalyzerContextImpl.STATE_STARTED);
	}

	public void stop(Analyzer analyzer)
	{
		getContext(analyzer).setState(ManagerAnalyzerContextImpl.STATE_STOPPED);
	}

	public void filterAddType(Analyzer analyzer, String type)
	{
		getContext(analyzer).filterAddType(type);
	}

	public void filterRemoveType(Analyzer analyzer, String type)
	{
		getContext(analyzer).filterRemoveType(type);
	}

	public void filterRemoveTypeFilter(Analyzer analyzer)
	{
		getContext(analyzer).filterRemoveTypeFilter();
	}

	// Messages

	/**
	 * Hands the message to every started context that accepts it. Messages at
	 * or before the safe time read at start were counted and saved before, and
	 * are passed over.
	 */
	public synchronized void message(LogMsg msg)
	{
		if (msg.getTime() <= passOverUntil)
		{
			return;
		}
		lastLogMsgTime = msg.getTime();
		for (Iterator i = contexts.values().iterator(); i.hasNext();)
		{
			ManagerAnalyzerContextImpl context = (ManagerAnalyzerContextImpl) i.next();
			if (context.getState() == ManagerAnalyzerContextImpl.STATE_STARTED && context.accept(msg))
			{
				context.message(msg);
			}
		}
	}

	public long getLastLogMsgTime()
	{
		return lastLogMsgTime;
	}

	public void internalLog(LogMsg logMsg)
	{
		if (internalLogServer != null)
		{
			internalLogServer.message(logMsg);
		}
	}

	public void internalLog(String type, String message, TimeSelection ts)
	{
		if (internalLogServer != null)
		{
			internalLog(new LogMsgStatistics(type, message, ts));
		}
	}

	public ServerManager getInternalManager()
	{
		return internalLogServer == null ? null : internalLogServer.getManager();
	}

	public Analyzer getInternalAnalyzer()
	{
		return internalLogServer == null ? null : internalLogServer.getAnalyzer();
	}

	// Tasks

	public void addTask(Task task)
	{
		synchronized (taskQueue)
		{
			taskQueue.insert(task);
			taskQueue.notifyAll();
		}
	}

	/**
	 * Runs one task, holding the manager so that no message is handled meanwhile.
	 */
	protected void runTask(Task task)
	{
		try
		{
			synchronized (this)
			{
				task.service();
			}
		}
		catch (Exception e)
		{
			logger.logp(Level.WARNING, CLASS, "runTask", "Task failed: " + task, e);
		}
	}

	/** Runs every queued task now, on the calling thread. */
	public void doTasks()
	{
		Task task;
		while ((task = taskQueue.next()) != null)
		{
			runTask(task);
		}
	}

	/** Starts a daemon thread that runs the queued tasks as they come. */
	public synchronized void startTaskHandler()
	{
		if (taskThread != null)
		{
			return;
		}
		taskHandlerRunning = true;
		taskThread = new Thread("statistics-tasks")
		{
			public void run()
			{
				while (taskHandlerRunning)
				{
					Task task = taskQueue.next();
					if (task != null)
					{
						runTask(task);
						continue;
					}
					synchronized (taskQueue)
					{
						try
						{
							if (taskQueue.length() == 0)
							{
								taskQueue.wait(1000);
							}
						}
						catch (InterruptedException e)
						{
							return;
						}
					}
				}
			}
		};
		taskThread.setDaemon(true);
		taskThread.start();
	}

	public void stopTaskHandler()
	{
		Thread thread;
		synchronized (this)
		{
			thread = taskThread;
			taskThread = null;
			taskHandlerRunning = false;
		}
		if (thread != null)
		{
			synchronized (taskQueue)
			{
				taskQueue.notifyAll();
			}
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Logs how many tasks are waiting. */
	public void taskHandlerProgress()
	{
		logger.logp(Level.INFO, CLASS, "taskHandlerProgress", "Tasks waiting", taskQueue);
	}

	// Lifecycle

	public void start()
	{
		running = true;
	}

	public void stop()
	{
		running = false;
		stopTaskHandler();
	}

	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Stops the task handler, runs the queued tasks, then closes and saves the
	 * open groups.
	 */
	public void shutdown()
	{
		stop();
		doTasks();
		for (Iterator i = getContexts().iterator(); i.hasNext();)
		{
			ManagerAnalyzerContextImpl context = (ManagerAnalyzerContextImpl) i.next();
			synchronized (this)
			{
				context.closeAndSaveOpenGroups();
			}
		}
	}

	// Manager

	public Calendar getCalendar()
	{
		return calendar;
	}

	public File getStorageDirectory()
	{
		return storageDirectory;
	}

	public boolean hasDiskStorage()
	{
		return storageDirectory != null;
	}

	public synchronized String[] listAnalyzers()
	{
		return (String[]) contexts.keySet().toArray(new String[0]);
	}

	public AnalyzerContext getAnalyzerContext(String name)
	{
		return getContext(name);
	}

	public AnalyzerContext getAnalyzerContext(Analyzer analyzer)
	{
		return (AnalyzerContext) analyzerContexts.get(analyzer);
	}

	public ThinAnalyzerContext getThinAnalyzerContext(String analyzerName)
	{
		return getContext(analyzerName);
	}

	public TimeBinGroup getTimeBinGroup(String analyzerName, TimeSelection ts)
	{
		return getTimeBinGroup(analyzerName, ts, false);
	}

	/**
	 * Like {@link #getTimeBinGroup(String, TimeSelection)}, but when
	 * <tt>create</tt> is set a missing group is created in memory.
	 */
	public TimeBinGroup getTimeBinGroup(String analyzerName, TimeSelection ts, boolean create)
	{
		ManagerAnalyzerContextImpl context = getContext(analyzerName);
		if (context == null)
		{
			return null;
		}
		TimeBinGroup group = context.getTimeBinGroup(ts);
		if (group == null && create)
		{
			group = context.getTimeBinGroup(ts, false, true);
		}
		return group;
	}

	public TimeMultiSelection getAvailableTimeBinGroups(String analyzerName, TimeResolution timeResolution)
	{
		ManagerAnalyzerContextImpl context = getContext(analyzerName);
		return context == null ? null : context.getAvailableTimeBinGroups(timeResolution);
	}

	/**
	 * The newest selection with a non-empty group at the resolution, in memory
	 * or saved.
	 *
	 * @param closedOnly only closed groups count
	 */
	public TimeSelection getLatestNonEmptyTimeSelection(String analyzerName, TimeResolution timeResolution, boolean closedOnly)
	{
		ManagerAnalyzerContextImpl context = getContext(analyzerName);
		return context == null ? null : context.getLatestNonEmptyTimeSelection(timeResolution, closedOnly);
	}

	public boolean isClient()
	{
		return false;
	}

	public boolean isServer()
	{
		return true;
	}

	/**
	 * Thin clients reach this manager through the servlet that hands their
	 * requests on, so there is nothing more to advertise.
	 */
	public void ensureClientService()
	{
	}

	// ManagerInternal

	/**
	 * Summarizes one selection of the analyzer from the resolution it is
	 * summarized from.
	 */
	public void summarize(Analyzer analyzer, TimeResolution timeResolution, TimeSelection selection)
	{
		ManagerAnalyzerContextImpl context = getContext(analyzer);
		TimeResolution source = context.getSourceResolution(timeResolution);
		if (source != null)
		{
			context.summarizeSelection(selection, source);
		}
	}

	public void summarize(Analyzer analyzer, TimeSelection closed, TimeSelection opened)
	{
		getContext(analyzer).checkForSummary(closed, opened);
	}

	public String toString()
	{
		return "[ManagerGeneric: analyzers=" + contexts.keySet() + ", storage=" + storageDirectory + "]";
	}
}
