package com.dorvavia.statistics.message.example;

import com.dorvavia.statistics.message.LogMsgOldServerText;
import com.dorvavia.statistics.message.LogMsgProvider;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Class that parses an InputStream containing the old server log for
 * log messages.
 */
public class InputStreamOldServerLogMsgProvider implements LogMsgProvider {
    protected static final String CLASS = InputStreamOldServerLogMsgProvider.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    protected InputStream is;
    protected long curTime;
    protected long maxTime;
    protected BufferedReader br;
    protected int lineNo;
    /**
     * Static, so shared by every instance. A message older than the newest time seen anywhere gets
     * that time.
     */
    protected static long lastTime;
    
    public InputStreamOldServerLogMsgProvider(InputStream is) {
	this.is = is;
	curTime = 0;
	maxTime = ETERNITY;
	lineNo = 0;
    }

    public void selectMessages(long fromTime, long toTime) 
	throws IllegalArgumentException {
	// Only NOW, meaning no start seek, is accepted for fromTime.
	if (fromTime != NOW) {
	    throw new IllegalArgumentException("time seek not supported");
	}
	maxTime = toTime;
    }

    public LogMsg getMsg() {
	try {
	
	    if (br == null) {
		// Created lazily on the first getMsg, with a 1 MiB buffer.
		br = new BufferedReader(new InputStreamReader(is), 1048576);
	    }
	    String line = br.readLine();
	    if (line == null) {
		return null;
	    }
	    lineNo++;
	    LogMsgOldServerText msg = new LogMsgOldServerText(line);
	    // Keeps message times non-decreasing.
	    if (msg.getTime() < lastTime) {
		msg.setTime(lastTime);
	    } else {
		lastTime = msg.getTime();
	    }
	    // A message after maxTime yields null, but its line is still consumed.
	    if (maxTime == ETERNITY || msg.getTime() <= maxTime) {
		return msg;
	    } else {
		return null;
	    }
	} catch (Exception e) {
	    logger.logp(Level.WARNING, CLASS, "getMsg", "Could not read the next message", e);
	    return null;
	}
    }
    
    public boolean moreMessages() {
	return available() > 0;
    }
    
    public int available() {
	try {
	    // ready() is false whenever a read might block, so a slow stream can report no more
	    // messages before it ends. Before the first getMsg there is no reader, so the stream is
	    // asked.
	    if (br == null ? is.available() <= 0 : !br.ready()) {
		return 0;
	    }
	    return 1;
	} catch (IOException e) {
	    return 0;
	}
    }
    public void stop() {
	try {
	    // Closing br also closes is. is is closed directly only if nothing was ever read.
	    if (br != null) {
		br.close();
	    } else if (is != null) {
		is.close();
	    }
	} catch (Exception e) {}
    }
}
