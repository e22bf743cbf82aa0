/*
 * Declares the server-side manager operations on top of Manager: per-analyzer lifecycle, type
 * filters and time-accumulation settings, the storage directory, the task handler, delivery of log
 * messages, and starting and stopping the whole manager. ManagerGeneric is one implementation,
 * since InternalLogServer returns it through this type.
 */
package com.dorvavia.statistics.server;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.time.TimeResolution;

import java.io.File;
import java.rmi.RemoteException;

public interface ServerManager 
    extends Manager
{
    public AnalyzerContext getAnalyzerContext(Analyzer analyzer);
    public File getStorageDirectory();
    public boolean hasDiskStorage();
    
    /**
     * InternalLogServer calls this with a FOREVER resolution, a null accumulation resolution and
     * the values -1, 0, -1 and false.
     */
    public abstract void addTimeAccumInfo(Analyzer analyzer, TimeResolution timeResolution,
                                          TimeResolution accumResolution,
                                          long keepTimeMemory, long keepTimePersistent, int keepBins, boolean keepAccum);
    public abstract void unregister(Analyzer analyzer);
    public abstract void stop(Analyzer analyzer);
    public abstract void start(Analyzer analyzer);
    
    public abstract void filterAddType(Analyzer analyzer, String type);
    public abstract void filterRemoveType(Analyzer analyzer, String type);
    public abstract void filterRemoveTypeFilter(Analyzer analyzer);
    public abstract void shutdown();
    public abstract void startTaskHandler();
    public abstract void stopTaskHandler();
    public abstract void doTasks();
    public abstract void taskHandlerProgress();
    public abstract long getLastLogMsgTime();
    public abstract void message(LogMsg msg);

    public abstract ServerManager getInternalManager();
    public abstract Analyzer getInternalAnalyzer();
    /**
     * The no-argument stop and start act on the manager itself rather than on one analyzer; only
     * start declares the checked RemoteException, so its callers must handle it.
     */
    public abstract void stop();
    public abstract void start() throws RemoteException;
    public abstract void register(String id, AnalyzerConfiguration ac) 
        throws IllegalArgumentException;
    public abstract boolean isRunning();
}
