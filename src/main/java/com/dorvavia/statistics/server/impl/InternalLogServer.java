/*
 * Keeps one private manager with a single InternalAnalyzer at FOREVER resolution and passes log
 * messages to it.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerManager;
import com.dorvavia.statistics.time.TimeResolution;

// Wraps a ManagerGeneric with a registered InternalAnalyzer

public class InternalLogServer 
{
    protected ManagerGeneric manager;
    protected InternalAnalyzer analyzer;
    protected boolean streamLog = false;

    public InternalLogServer() 
    {
	manager = new ManagerGeneric(null, null);
	analyzer = new InternalAnalyzer();
	try {
	    manager.register(analyzer);
	} catch (IllegalArgumentException e) {
	    // A refused registration aborts construction instead of leaving a server without its
	    // analyzer.
	    throw new RuntimeException(e);
	}
	manager.addTimeAccumInfo(analyzer, 
				 new TimeResolution(TimeResolution.FOREVER, manager.getCalendar()), 
				 null,
				 -1, 0, -1, false);
    }

    public void message(LogMsg msg) {
	try {
	    manager.message(msg);
	    if (streamLog) {
	    	System.out.println(msg);
	    	}
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    public ServerManager getManager() {
	return manager;
    }
    public InternalAnalyzer getAnalyzer() {
	return analyzer;
    }
}
