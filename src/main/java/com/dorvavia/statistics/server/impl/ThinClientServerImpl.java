/*
 * ThinClientServerImpl answers thin-client requests: service reads a parameter table, branches on
 * "op", and hands off to a writer method that frames the reply on the DataOutputStream. For
 * gettimebingroup, each TimeBin of the selected group is converted by createThinTimeBin, which may
 * consult a presenter that implements ThinTimeBinGenerator. The converted bins are collected into
 * a ThinTimeBinGroupImpl and serialized by writeThinTimeBinGroup and writeThinTimeBin. Each failed
 * branch falls through to one shared tail that writes the error reply. The class has no instance
 * fields, so calls share only the static logger.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.Presenter;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.message.MessageServer;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ThinClientServer;
import com.dorvavia.statistics.server.ThinTimeBinGenerator;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.thinclient.impl.ThinRemoteSupportSocketImpl;
import com.dorvavia.statistics.thinclient.impl.ThinTimeBinGroupImpl;
import com.dorvavia.statistics.thinclient.impl.ThinTimeBinImpl;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processes requests from thin remotes. Each request is a set of params whose
 * "op" param names the operation: available, getlatestselection,
 * gettimebingroup, listanalyzers, enqueuemessage or ping. Every reply starts
 * with 1:int, followed by 1:int on success, 0:int when there is no data, or
 * -1:int and an error message:utf on failure, and ends with a flush.
 */
public class ThinClientServerImpl implements ThinClientServer {
	protected static final String CLASS = ThinClientServerImpl.class.getName();
	protected static final Logger logger =
		Logger.getLogger(CLASS);

    /**
     * Returns a new instance on each call; with no instance fields, any instance behaves the same.
     */
    public static ThinClientServer getThinClientServer() {
        return new ThinClientServerImpl();
    }
	

	/**
	 * Writes 1:int 1:int count:int followed by the analyzer names as utf.
	 */
	@Override
	public void writeAnalyzerNameList(Manager manager, DataOutputStream dos) throws IOException {
		logger.entering(CLASS, "writeAnalyzerNameList");
		try {
			// The first 1 is written before the analyzers are listed, and the second 1 marks
			// success once the names are known.
			dos.writeInt(1);
			String[] names = manager.listAnalyzers();
			dos.writeInt(1);
			dos.writeInt(names.length);
			for (int i = 0; i < names.length; i++) {
				dos.writeUTF(names[i]);
			}
		}
		finally {
			logger.exiting(CLASS, "writeAnalyzerNameList");
		}
	}
	

	/**
	 * Writes 1:int and the analyzer name as utf.
	 */
	@Override
	public void writeThinAnalyzerContext(AnalyzerContext context, DataOutputStream dos) throws IOException {
		logger.entering(CLASS, "writeThinAnalyzerContext", context.getName());
		try {
			dos.writeInt(1);
			dos.writeUTF(context.getName());
		}
		finally {
			logger.exiting(CLASS, "writeThinAnalyzerContext");
		}
	}
	
	/**
	 * Writes 1:int, then 0:int when no time bin groups are available, else
	 * 1:int and the available time selections.
	 */
	@Override
	public void writeThinAvailableTimeBinGroups(AnalyzerContext context, TimeResolution timeResolution, DataOutputStream dos) throws IOException {
		logger.entering(CLASS, "writeThinAvailableTimeBinGroups", new Object[]{context.getName(), timeResolution});
		try {
			// The leading 1 is written before the lookup, so both the null and the found case
			// reply with two ints before any payload.
			dos.writeInt(1);
			Manager manager = context.getManager();
			TimeMultiSelection tms = manager.getAvailableTimeBinGroups(context.getName(), timeResolution);
			if (tms == null) {
				dos.writeInt(0);
				return;
			}
			dos.writeInt(1);
			tms.write(dos);
		}
		finally {
			logger.exiting(CLASS, "writeThinAvailableTimeBinGroups");
		}
	}
	
	/**
	 * Writes 1:int, then 0:int when there is no non-empty time selection, else
	 * 1:int and the latest non-empty time selection.
	 */
	public void writeThinLatestSelection(Manager manager, String analyzerName, TimeResolution timeResolution, boolean closedOnly, DataOutputStream dos) throws IOException {
		logger.entering(CLASS, "writeThinLatestSelection", new Object[]{manager, analyzerName, timeResolution, closedOnly ? "closed only" : "all groups"});
		try {
			dos.writeInt(1);
			// closedOnly comes from service as the parsed "closedonly" param.
			TimeSelection ts = manager.getLatestNonEmptyTimeSelection(analyzerName, timeResolution, closedOnly);
			if (ts == null) {
				dos.writeInt(0);
				return;
			}
			dos.writeInt(1);
			ts.write(dos);
		}
		finally {
			logger.exiting(CLASS, "writeThinLatestSelection");
		}
	}
	
	
	/**
	 * Writes 1:int, then 0:int when there is no time bin group for the
	 * selection, else 1:int and the group holding the bins of the given keys,
	 * or of all keys when keyList is null.
	 */
	@Override
	public void writeThinTimeBinGroup(AnalyzerContext context, String[] keyList, TimeSelection timeSelection, DataOutputStream dos) throws IOException {
		logger.entering(CLASS, "writeThinTimeBinGroup", new Object[]{context.getName(), keyList, timeSelection});
		try {
			dos.writeInt(1);
			TimeBinGroup tbg = context.getTimeBinGroup(timeSelection);
			if (tbg == null) {
				dos.writeInt(0);
				return;
			}
			// The group takes the requested selection rather than one read from tbg, and copies
			// tbg's closed flag and creation time.
			ThinTimeBinGroupImpl thinTbg = new ThinTimeBinGroupImpl(null, timeSelection, tbg.isClosed(), tbg.getCreateTime());
			Presenter presenter = context.getPresenter();
			// A null keyList means every key of tbg, converted with toString; service passes null
			// when the request has no k0 param.
			if (keyList == null) {
				for (Iterator i = tbg.getKeySet().iterator(); i.hasNext(); ) {
					Object key = i.next();
					ThinTimeBin thinTimeBin = createThinTimeBin(tbg, key, presenter);
					// A key whose bin createThinTimeBin returns null is left out, so the reply can
					// hold fewer keys than asked for: keyList {"a","b"} with no bin for "b" yields
					// a group holding only "a".
					if (thinTimeBin != null) {
						thinTbg.setThinTimeBin(key.toString(), thinTimeBin);
					}
				}
			}
			else {
				for (int i = 0; i < keyList.length; i++) {
					String key = keyList[i];
					ThinTimeBin thinTimeBin = createThinTimeBin(tbg, key, presenter);
					if (thinTimeBin != null) {
						thinTbg.setThinTimeBin(key, thinTimeBin);
					}
				}
			}
			dos.writeInt(1);
			writeThinTimeBinGroup(thinTbg, dos);
		}
		finally {
			logger.exiting(CLASS, "writeThinTimeBinGroup");
		}
	}
	
    /**
     * The presenter's result decides the bin: 0 uses only the generated bin,
     * 1 completes the generated bin with the original's unset fields and -1
     * uses the original bin.
     */
    public ThinTimeBin createThinTimeBin(TimeBinGroup tbg, Object key, Presenter presenter) {
        if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS, "createThinTimeBin", new Object[] { tbg, key });
		}
        try {
        	// ok starts at -1, so without a presenter, or with one that is not a
        	// ThinTimeBinGenerator, the original bin is used.
        	ThinTimeBin resultBin = null;
        	// timeBin may be null; instanceof is then false in both checks below, and the method
        	// returns null.
        	TimeBin timeBin = tbg.getTimeBin(key);
        	int ok = -1;
        	if (presenter != null) {
        		if (presenter instanceof ThinTimeBinGenerator) {        		
	        		ThinTimeBinImpl newTimeBin = new ThinTimeBinImpl(null);
	        		ok =
	        			((ThinTimeBinGenerator) presenter).populateThinTimeBin(
	        				tbg,
	        				timeBin,
	        				newTimeBin);
	        		// A return value other than 0, 1 or -1 leaves resultBin null, so the key is
	        		// dropped.
	        		if (ok == 0) {
	        			resultBin = newTimeBin;
	        		}
	        		else if (ok == 1) {
	        			if (timeBin instanceof ThinTimeBin) {
	        				// unsetOnly is true, so fields the generator already set keep their
	        				// values and only the gaps are filled from the original. When the
	        				// original is not a ThinTimeBin, the result stays null.
	        				populateThinTimeBin(tbg, (ThinTimeBin) timeBin, newTimeBin, true);
	        				resultBin = newTimeBin;
	        			}
	        		}         		        		        		
        		}
        	}
        	if (ok == -1) {
        		// The original is returned itself, not a copy.
        		if (timeBin instanceof ThinTimeBin) {
        			resultBin = (ThinTimeBin) timeBin;
        		}        		
        	}
        	return resultBin;
        }
        finally {
        	if (logger.isLoggable(Level.FINEST)) {
				logger.exiting(CLASS, "createThinTimeBin");
			}
        }
    }

    /**
     * Writes the time selection, the closed flag, the creation time, the key
     * count and each key with its time bin.
     */
    public void writeThinTimeBinGroup(ThinTimeBinGroup thinTbg, DataOutputStream dos) throws IOException {
		logger.entering(CLASS, "writeThinTimeBinGroup", thinTbg);
		try {
			// The closed flag follows the selection as an int (1 or 0) rather than a boolean, and
			// the creation time follows as a long.
			thinTbg.getTimeSelection().write(dos);
			if (thinTbg.isClosed()) {
				dos.writeInt(1);
			}
			else {
				dos.writeInt(0);
			}
			dos.writeLong(thinTbg.getCreateTime());
			// The key count is written before the entries, and each key is written as utf followed
			// by its bin's fields.
			dos.writeInt(thinTbg.getKeyCount());
			for (Enumeration e = thinTbg.enumerateKeys(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				dos.writeUTF(key);
				ThinTimeBin thinBin = thinTbg.getThinTimeBin(key);
				writeThinTimeBin(thinBin, dos);
			}
		}
		finally {
			logger.exiting(CLASS, "writeThinTimeBinGroup");
		}
    }

    /**
     * Writes the field count, then each field name and value as utf.
     */
    public void writeThinTimeBin(ThinTimeBin thinBin, DataOutputStream dos) throws IOException {
    	if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS, "writeThinTimeBin", thinBin);
		}
    	try {
    		String[] fieldNames = thinBin.getFieldNames();
    		dos.writeInt(fieldNames.length);
    		for (int fieldIndex = 0; fieldIndex < fieldNames.length; fieldIndex++) {
    			dos.writeUTF(fieldNames[fieldIndex]);
    			String fieldValue = thinBin.getField(fieldNames[fieldIndex]);
    			if (fieldValue == null) {
    				// writeUTF throws NullPointerException on null, so a missing value is sent as
    				// the text "null", and the reader sees it the same as a real "null" value.
    				fieldValue = "null";
    			}
    			dos.writeUTF(fieldValue);
    		}
    	}
    	finally {
    		if (logger.isLoggable(Level.FINEST)) {
				logger.exiting(CLASS, "writeThinTimeBin");
			}    		
    	}
    }
    
    /**
     * Copies each non-null field of source into result. With unsetOnly, a field already set in
     * result is kept: source {a=1,b=2} and result {a=9} give {a=9,b=2}, while without unsetOnly
     * they give {a=1,b=2}. tbg is used only in the log entry.
     */
    public static void populateThinTimeBin(TimeBinGroup tbg, ThinTimeBin source, ThinTimeBin result, boolean unsetOnly) {
    	logger.entering(CLASS, "populateThinTimeBin", new Object[]{tbg, source, result});
    	try {
    		String[] fieldNames = source.getFieldNames();
    		for (int fieldIndex = 0; fieldIndex < fieldNames.length; fieldIndex++) {
    			String fieldValue = source.getField(fieldNames[fieldIndex]); 
    			if (fieldValue != null) {
    				if (!unsetOnly || result.getField(fieldNames[fieldIndex]) == null) {
    					result.setField(fieldNames[fieldIndex], fieldValue);
    				}
    			}
    		}
    	}
    	finally {
    		logger.exiting(CLASS, "populateThinTimeBin");
    	}
    }
    
    /**
     * Reads the request params from dis, performs the requested operation and
     * writes the reply to dos.
	 */	
	public void service(DataInputStream dis, DataOutputStream dos, Manager manager, MessageServer messageServer) throws IOException {
		logger.entering(CLASS, "service");
		try {
			// This default message is sent when op is missing or unknown, since null matches none
			// of the branches.
			String errorMsg = "server error";
			// Called before the params are read, so it runs for every request, even a failed one.
			manager.ensureClientService();
			Hashtable params = ThinRemoteSupportSocketImpl.readParams(dis);
			String operation = (String)params.get("op");
			if ("available".equals(operation)) {
				String analyzerName = (String) params.get("analyzer");
				String timeResStr = (String) params.get("timeres");
				if (analyzerName == null || timeResStr == null) {
					errorMsg = "missing param";
				}
				else {
					// A resolution string that cannot be parsed yields null and is reported with
					// the same message as an unknown analyzer.
					TimeResolution res = TimeResolution.createTimeResolution(timeResStr, manager.getCalendar());
					AnalyzerContext context = manager.getAnalyzerContext(analyzerName);
					if (res == null || context == null) {
						errorMsg = "analyzer not found or no resolution";
					}
					else {
						writeThinAvailableTimeBinGroups(context, res, dos);
						dos.flush();
						return;
					}
				}
			}
			else if ("getlatestselection".equals(operation)) {
				String analyzerName = (String) params.get("analyzer");
				String closedOnly = (String) params.get("closedonly");
				String timeResStr = (String) params.get("timeres");
				if (analyzerName == null || closedOnly == null || timeResStr == null) {
					errorMsg = "missing param";
				}
				else {
					TimeResolution res = TimeResolution.createTimeResolution(timeResStr, manager.getCalendar());
					if (res == null) {
						errorMsg = "analyzer not found or no resolution";
					}
					else {
						// Boolean.valueOf is true only for "true", ignoring case, so any other
						// closedonly value means false.
						writeThinLatestSelection(manager, analyzerName, res, Boolean.valueOf(closedOnly).booleanValue(), dos);
						dos.flush();
						return;
					}
				}				
			}
			else if ("gettimebingroup".equals(operation)) {
				String analyzerName = (String) params.get("analyzer");
				String timeSelStr = (String) params.get("timesel");
				if (analyzerName == null || timeSelStr == null) {
					errorMsg = "missing param";
				}
				else {
					Vector keys = new Vector();
					// Keys are read as k0, k1, … and stop at the first missing index, so k0, k1,
					// k3 yields only k0 and k1.
					for (int i = 0; true; i++) {
						String key = (String) params.get("k" + i);
						if (key == null) {
							String[] keyList = null;
							if (keys.size() > 0) {
								keyList = (String[]) keys.toArray(new String[0]);
							}
							TimeSelection sel = TimeSelection.createTimeSelection(timeSelStr, manager.getCalendar());
							AnalyzerContext context = manager.getAnalyzerContext(analyzerName);
							if (sel == null || context == null) {
								errorMsg = "analyzer not found or no timeselection";
							}
							else {
								writeThinTimeBinGroup(context, keyList, sel, dos);
								dos.flush();
								return;
							}
							// Leaves the loop after the error message is set, so control reaches
							// the shared error tail.
							break;
						}
						keys.addElement(key);
					}					
				}				
			}
			else if ("listanalyzers".equals(operation)) {
				writeAnalyzerNameList(manager, dos);
				dos.flush();
				return;
			}
			else if ("enqueuemessage".equals(operation)) {
				
				LogMsg msg = null;
				try {
					// For this op the class name and the message body follow the params on the
					// same input stream.
					String className = dis.readUTF();
					// The class name comes from the client, so only LogMsg classes are loaded and created
					Class klass = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
					if (!LogMsg.class.isAssignableFrom(klass)) {
						throw new ClassCastException(className + " is not a LogMsg");
					}
					// newInstance needs a no-argument constructor the code can reach. Any failure
					// here, from lookup to read, leaves msg null and the request ends in the error
					// reply.
					msg = (LogMsg)klass.newInstance();
					msg.read(dis);
				} catch (Exception e) {
					errorMsg = "Could not create LogMsg object from stream: " + e.getMessage();
					logger.log(Level.SEVERE, errorMsg, e);
				}
				
				if(msg != null) {
					if (null != messageServer) {
						boolean success = messageServer.enqueueMessage(msg);
						// A success reply carries the boolean result of enqueueMessage after 1 and
						// 1, so a refused message still counts as a served request.
						dos.writeInt(1);
						dos.writeInt(1);
						dos.writeBoolean(success);
						dos.flush();
						return;
					} else {
						errorMsg = "enqueuemessage operation is not supported, no message server available.";
					}
				}
			} else if ("ping".equals(operation)) {
				dos.writeInt(1);
				dos.writeInt(1);
				dos.flush();
				return;
			}
			
			// Shared failure tail, reached by every branch that did not return; errorMsg holds the
			// last reason set.
			dos.writeInt(1);
			dos.writeInt(-1);
			dos.writeUTF(errorMsg);
			dos.flush();
			
		}
		catch (IOException e) {
			// An IOException is logged and rethrown to the caller, and the finally block still
			// logs the exit.
			logger.throwing(CLASS, "service", e);
			throw e;
		}
		finally {
			logger.exiting(CLASS, "service");
		}
	}
}
