/*
 * Stores each TimeBinGroup as one file in the context's storage directory, named from the group's
 * TimeSelection. A file holds an int version, whatever saveAnalyzerInternals writes (nothing
 * here), the group's scratchpad map, and then key and TimeBin pairs up to the end of the stream;
 * loading reads in the same order, so each save hook and its load hook must stay paired. save and
 * load lock the group, and the other methods scan the directory to delete older .acc files or to
 * list stored selections.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinFilter;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultAnalyzerStorage {
    public static final String CLASS = DefaultAnalyzerStorage.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Only an up-to time strictly above zero gives ".acc"; an up-to time of 0 or below gives
     * ".bin".
     */
    protected String createFileName(TimeSelection timeSelection) {
	if (timeSelection.getUpToTime() > 0) {
	    return timeSelection.toString(1) +
		".acc";
	} else {
	    return timeSelection.toString(1) +
		".bin";
	}
    }
    /**
     * Matches on the file suffix alone; with both flags false it accepts no file.
     */
    protected class BinFilter implements FilenameFilter {
	boolean acceptBin;
	boolean acceptAcc;
	BinFilter(boolean acceptBin, boolean acceptAcc) {
	    this.acceptBin = acceptBin;
	    this.acceptAcc = acceptAcc;
	}
	public boolean accept(File dir, String name) {
	    if (acceptBin && name.endsWith(".bin")) {
		return true;
	    }
	    if (acceptAcc && name.endsWith(".acc")) {
		return true;
	    }
	    return false;
	}
    }
    
    protected TimeSelection parseFileName(String fileName, Calendar calendar) {
	return TimeSelection.createTimeSelection(fileName, calendar);
    }

    public void save(TimeBinGroup timeBinGroup, ServerAnalyzerContext context) 
	throws Exception {
	// Holds the group's monitor across naming and writing, so other code synchronized on the same
	// group waits until the file is written.
	synchronized (timeBinGroup) {
	    File basePath = context.getStorageDirectory();
	    // A null directory throws here; new File(null, name) would otherwise resolve the name
	    // against the working directory.
	    if (basePath == null) {
		throw new UnsupportedOperationException();
	    }
	    File file = new File(basePath, 
				 createFileName(timeBinGroup.getTimeSelection()));
	    logger.logp(Level.FINER, CLASS, "save", "Saving to file", 
			new Object[] {file, timeBinGroup, context } );
	    saveSerialized(timeBinGroup, context, file);
	}
    }


    void saveSerialized(TimeBinGroup timeBinGroup, 
			ServerAnalyzerContext context, 
			File file) 
	throws Exception {
	ObjectOutputStream oos = null;
	try {
	    oos = new ObjectOutputStream
		( new BufferedOutputStream(new FileOutputStream(file), 32768) );
	    int fileVersion = 1;
	
	    oos.writeInt(fileVersion);
	    saveAnalyzerInternals(context, oos);
	    saveSerialized(timeBinGroup, context, oos);
	} finally {
	    StreamUtil.close(oos);
	}

    }

    /**
     * Empty hook run between the version and the group data; an override must write exactly what
     * loadAnalyzerInternals reads back at the same point.
     */
    public void saveAnalyzerInternals(ServerAnalyzerContext context, 
				      ObjectOutputStream oos)
	throws Exception {
    } 

    public void saveSerialized(TimeBinGroup timeBinGroup, 
			       ServerAnalyzerContext context, 
			       ObjectOutputStream oos)
	throws  Exception {
	// A group that is not a TimeBinGroupImpl throws ClassCastException here, after the version and
	// internals are already in the stream.
	TimeBinGroupImpl timeBinGroupImpl = (TimeBinGroupImpl)timeBinGroup;
	synchronized(timeBinGroup) {
	    // The scratchpad goes first because the reader takes the first object after the internals
	    // as the scratchpad HashMap.
	    oos.writeObject(timeBinGroupImpl.scratchpad);

	    // No entry count is written; the reader keeps taking key and bin pairs until the stream
	    // ends.
	    for (Object key : timeBinGroup.getKeySet()) {
		TimeBin timeBin = timeBinGroup.getTimeBin(key);
		saveTimeBinSerialized(timeBinGroup, context, oos, key, timeBin);
	    }
	}
    }

    public void saveTimeBinSerialized(TimeBinGroup timeBinGroup, 
				      ServerAnalyzerContext context, 
				      ObjectOutputStream oos, 
				      Object key, 
				      TimeBin timeBin) 
	throws Exception {
	// The key must come before its bin, matching loadSerialized, which reads a key and then calls
	// loadTimeBinSerialized.
	oos.writeObject(key);
	oos.writeObject(timeBin);
    }

    public void load(TimeBinGroup timeBinGroup, 
		     ServerAnalyzerContext context, 
		     TimeBinFilter filter) 
	throws FileNotFoundException, Exception {
	synchronized (timeBinGroup) {
	    File basePath = context.getStorageDirectory();
	    if (basePath == null) {
		throw new UnsupportedOperationException();
	    }
	    File file = new File(basePath, 
				 createFileName(timeBinGroup.getTimeSelection()));
	    loadSerialized(timeBinGroup, context, filter, file);
	}
    }

    public void loadSerialized(TimeBinGroup timeBinGroup, 
			       ServerAnalyzerContext context, 
			       TimeBinFilter filter, 
			       File file) 
	throws FileNotFoundException, Exception {
	ObjectInputStream ois = null;
	try {
	    ois = new ObjectInputStream  
		( new BufferedInputStream(new FileInputStream(file), 32768) );
	    // file version, not used
	    ois.readInt();
	    loadAnalyzerInternals(context, ois);
	    loadSerialized(timeBinGroup, context, filter, ois);
	} finally {
	    StreamUtil.close(ois);
	}
    }

    public void loadAnalyzerInternals(ServerAnalyzerContext context, 
				      ObjectInputStream ois) 
	throws Exception {
    }
    
    void loadSerialized(TimeBinGroup timeBinGroup, 
			ServerAnalyzerContext context, 
			TimeBinFilter filter, ObjectInputStream ois) 
	throws Exception {
	try {
	    // Replaces the group's scratchpad outright; a stored object that is not a HashMap throws
	    // ClassCastException.
	    HashMap scratchpad = (HashMap)ois.readObject();
	    ((TimeBinGroupImpl) timeBinGroup).scratchpad = scratchpad;
		
	    // The loop ends only through an exception: EOFException at the end of the stream is
	    // swallowed as normal completion, and any other exception reaches the caller.
	    while (true) {
		Object key = ois.readObject();
		TimeBin bin = loadTimeBinSerialized(timeBinGroup, 
						    context, 
						    key, 
						    ois);
		// Accept this time bin ?
		if (filter == null || filter.accept(key, bin)) {
		    // A rejected bin has still been read, so the stream stays aligned on the next key.
		    timeBinGroup.putTimeBin(key, bin);                        
		}
	    }
	} catch (EOFException e) {
	}
    }
    
    TimeBin loadTimeBinSerialized(TimeBinGroup timeBinGroup, 
				  ServerAnalyzerContext context, 
				  Object key, ObjectInputStream ois) 
	throws Exception {
	return (TimeBin)ois.readObject();
    }
    
    public void remove(TimeSelection timeSelection, 
		       ServerAnalyzerContext context) 
	throws Exception {
	    File storageDir = context.getStorageDirectory();
	    if (storageDir != null) {
		File file = new File(storageDir, 
				     createFileName(timeSelection));
		// The result of delete is ignored, so a missing file is not an error; a null directory
		// makes the method do nothing.
		file.delete();
	}
    }

    /** Intended to remove .acc files for timeSelection that must be
	up to date */
    
    public void removeAccumBefore(TimeSelection timeSelection, 
				  ServerAnalyzerContext context) 
	throws Exception {
	File storageDir = context.getStorageDirectory();
	if (storageDir != null) {
	    File[] files = storageDir.listFiles(new BinFilter(false, true));
	    TimeResolution res = timeSelection.getTimeResolution();
	    for (int i = 0; files != null && i < files.length; i++) {
		File f = files[i];
		TimeSelection sel = parseFileName(f.getName(), 
						  res.getCalendar());
		// Example, for files with the same resolution and start time: given up-to 500, stored
		// files with up-to 300 are deleted and those with 500 or 700 are kept; given an up-to time
		// below 0, every such file with up-to 0 or more is deleted.
		if (sel != null && 
		    sel.getTimeResolution().getResolution() == 
		      res.getResolution() &&
		    sel.getStartTime() == timeSelection.getStartTime() &&
		    sel.getUpToTime() >= 0 &&
		    (sel.getUpToTime() < timeSelection.getUpToTime() ||
		     timeSelection.getUpToTime() < 0)
		    ) {
		    // In this case, there is a newer file
		    f.delete();
		}
	    }
	}
    }
    
    /** Get a TimeMultiSelection that tells what .acc files are available on storage */
    public TimeMultiSelection getStoredAccInfo(TimeResolution resolution, 
					       ServerAnalyzerContext context) 
	throws Exception {
	// Uses .acc files only, while the two-argument getStoredInfo uses .bin files only.
	return getStoredInfo(resolution, context, false, true);
    }

    /** Get a TimeMultiSelection that tells what files are available on storage */
    public TimeMultiSelection getStoredInfo(TimeResolution resolution, 
					    ServerAnalyzerContext context) 
	throws Exception {
	return getStoredInfo(resolution, context, true, false);
    }

    /**
     * Only files of the same resolution are added: .bin files that parse to a selection with an
     * up-to time below 0, and .acc files. An empty result means nothing matched.
     */
    public TimeMultiSelection getStoredInfo(TimeResolution resolution, 
					    ServerAnalyzerContext context,
					    boolean acceptBin,
					    boolean acceptAcc) {
	TimeMultiSelection tms = new TimeMultiSelection();
	// Default, file based storage on
	File storageDir = context.getStorageDirectory();
	if (storageDir != null) {
	    File[] files = storageDir.listFiles(new BinFilter(acceptBin, acceptAcc));
	    for (int i = 0; files != null && i < files.length; i++) {
		File f = files[i];
		TimeSelection sel = parseFileName(f.getName(), 
						  resolution.getCalendar());
		// && binds tighter than ||, so the .acc test is an alternative to an up-to time below 0,
		// and either case still needs the same resolution.
		if (sel != null && 
		    sel.getTimeResolution().getResolution() == 
		    resolution.getResolution() &&
		    (sel.getUpToTime() < 0 || acceptAcc && f.getName().endsWith(".acc"))) {
		    tms.union(sel);
		}
	    }
	}
	return tms;
    }
}
