package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * The class <code>TextLogMsgProvider</code> implements an
 * LogMsgProvider that reads text. The first line that is not empty and
 * does not start with '#' holds the field names, every following line
 * holds the values of one message. The fields "type" and "time" set the
 * message type and time, all others are stored as message fields.
 */
public class TextLogMsgProvider implements LogMsgProvider {
    protected static final String CLASS = TextLogMsgProvider.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    BufferedReader input;
    long totalTime;
    long regexTotalTime;
    int counter;
    /**
     * Parses only minute precision, so a time column must look like "yyyy-MM-dd HH:mm". One
     * formatter is reused by every getMsg call on this instance.
     */
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * One line of lookahead: holds the next unconsumed line, and null once input is exhausted.
     * moreMessages and getMsg both depend on this.
     */
    String line;
    String separator;
    String quote;
    String[] headers;
    
    public TextLogMsgProvider(File file, String separator, String quote) 
	throws IOException {
	init(separator, quote);
	input = new BufferedReader(new FileReader(file));
	readHeader();
    }
    public TextLogMsgProvider(InputStream in, String separator, String quote) 
	throws IOException {
	init(separator, quote);
	input = new BufferedReader(new InputStreamReader(in));
	readHeader();
    }

    protected void init(String separator, String quote) {
	// Starting at "" makes readHeader's skip loop run and read the first line.
	line = "";
	this.separator = separator;
	this.quote = quote;
    }


    protected void readHeader()
	throws IOException {
	// Blank lines and lines starting with '#' before the header are skipped.
	while (line != null && ( 
		   line.length() == 0 ||
		   line.startsWith("#")
		   )) {
	    line = input.readLine();
	}
	// With no header line, headers stays null and line is null, so getMsg returns null without
	// reading headers.
	if (line != null) {
	    headers = split(line, separator, quote);
	    // Read ahead so that moreMessages is false for a file holding only a header.
	    line = input.readLine();
	}
    }

    /** 
     * Splits a line into separate strings using the specified separator string
     * (don't use regex) and takes care of quotes.
     */
    public static String[] split(String line, String separator, String quote) {
	// Outside quotes a part ends at the next separator; inside quotes it ends at the next quote.
	// Parts are trimmed. A null quote disables quoting. "a;;b" gives "a", "", "b". An empty line
	// gives an empty array. A trailing separator adds no empty last part.
	boolean inString = false;
	Vector parts = new Vector();
	for (int i = 0; i < line.length(); ) {
	    boolean gotQuoted = false;
	    int a = -1;
	    if (!inString) { 
		a = line.indexOf(separator, i);
	    } else if (quote != null) {
		a = line.indexOf(quote, i);
		gotQuoted = true;
		inString = false;
	    }
	    // A missing separator or closing quote takes the rest of the line.
	    if (a < 0) {
		a = line.length();
	    }
	    String part = line.substring(i,a).trim(); 
	    if (!inString &&
		quote != null && 
		part.startsWith(quote)) {
		inString = true;
		i += 1;
	    } else {
		parts.add(part);
		// After a closing quote, the rest up to the next separator belongs to the quoted part.
		if (gotQuoted) {
		    a = line.indexOf(separator, a + 1);
		    if (a < 0) {
			a = line.length();
		    }
		}
		i =  a + 1;
	    }
	}
	return (String[])parts.toArray(new String[0]);
    }


    public LogMsg getMsg() {
	long startTime = System.currentTimeMillis();
	LogMsgBase msg = null;
	try {
	    try {

		while (line != null && ( 
			   line.length() == 0 ||
			   line.startsWith("#")
			   )) {
		    line = input.readLine();
		}

		if (line != null && line.length() != 0) {
		    String[] parts = split(line, separator, quote);
		    line = input.readLine();
		    // Time defaults to now and type to "unknown" until "time" or "type" columns override
		    // them.
		    msg =  new LogMsgBase(System.currentTimeMillis(), "unknown");
		    
		    // Values beyond the header count are ignored. Missing trailing values leave their
		    // fields unset.
		    for (int i = 0; i < parts.length && i < headers.length; i++) {
		    
			if (headers[i].equals("type")) {
			    msg.setType(parts[i]);
			} else if (headers[i].equals("time")) {
			    // An unparsable time keeps the default time and the line is still used.
			    try {
				Date time = format.parse(parts[i]);
				msg.setTime(time.getTime());
			    } catch (Exception e) {
				System.err.println(e + " " + parts[i]);
			    }
			} else {
			    msg.setFieldInternal(headers[i], parts[i]);
			}
		    }
		    // A row whose type column is empty yields null, even though more lines may follow.
		    if (msg.getType().equals("")) {
			msg = null;
		    }
		}
	    } catch (RuntimeException e) {
		System.err.println(line);
		e.printStackTrace();
		throw e;
	    }
	} catch (IOException e) {
	    logger.logp(Level.WARNING, CLASS, "getMsg", "Could not read the next line", e);
	}
	totalTime += System.currentTimeMillis() - startTime;
	counter++;
	// Logs at FINER after every 1001 calls, then resets both counters.
	if (counter > 1000) {
		logger.logp(Level.FINER, CLASS, "getMsg", "1000 messages in " + totalTime + " milliseconds");
		counter = 0;
		totalTime = 0;
	}
	return msg;
    }

    public boolean moreMessages() {
	// True while a lookahead line exists, even if it is only blank or a comment, so getMsg may
	// still return null.
	return line != null;
    }

    /** Use this to test split operation */

    public static void main(String[] argv) {
	try {
	    // Command-line check of split with ';' as separator and '"' as quote.
	    String[] arr = split(argv[0], ";", "\"");
	    for (int i = 0; i < arr.length; i++) {
		System.out.println("'" + arr[i] + "'");
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void stop() {
	try {
	    // Also closes the underlying file or stream.
	    input.close();
	} catch (IOException e) {
              logger.logp(Level.WARNING, CLASS, "stop", 
                      "Got exception when closing input while shutting down", e);
	}
    }

}
