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
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns space-separated web access log lines into "CLF" messages carrying ip, time, referrer,
 * agent and query. It keeps one line of lookahead in line between calls.
 */
public class CLFLogMsgProvider
    implements LogMsgProvider
{
    protected final static String CLASS = CLFLogMsgProvider.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    
    BufferedReader input;
    long totalTime, regexTotalTime;
    int counter;
    /** Month names in access logs are English, whatever the default locale. */
    DateFormat format = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss", Locale.ENGLISH);
    String line;

    public CLFLogMsgProvider(File logFile) throws IOException
    {
        this.input = new BufferedReader(new FileReader(logFile));
        // Reads one line ahead, so getMsg always starts with line holding an unread line, or null
        // at end of input.
        line = input.readLine();
    }

    public CLFLogMsgProvider(InputStream inputStream) throws IOException
    {
        this.input = new BufferedReader(new InputStreamReader(inputStream));
        line = input.readLine();
    }

    public LogMsg getMsg()
    {
        long startTime = System.currentTimeMillis();
            
        LogMsgBase msg = null;
        try {
            try {

                String parts[] = new String[0];
                ArrayList partsList = new ArrayList(15);
                String parsed = null; // the line parts was split from; line moves on to the next
            
                // Skips lines with fewer than 11 space-separated tokens, and lines whose date does
                // not parse. A quoted field that contains spaces counts as several tokens, so the
                // indexes below assume the usual token split.
                while (line != null && parts.length < 11) {
            
                    parsed = line;
                    StringTokenizer tokenizer = new StringTokenizer(line, " ");
            
                    while (tokenizer.hasMoreTokens())
                        partsList.add(tokenizer.nextToken());
            
                    parts = (String []) partsList.toArray(new String[0]);
                    if (parts.length >= 11 && format.parse(parts[3].substring(1), new ParsePosition(0)) == null)
                        parts = new String[0];
            
                    partsList.clear();
            
                    line = input.readLine();
                }
            
                if (parts.length >= 11) {

                    String ip = parts[0];
             
                    String date = parts[3];
                    // Strips the leading '['. The zone token in parts[4]
                    // is ignored, so the time is parsed in the JVM default time zone.
                    date = date.substring(1);
                    Date time = format.parse(date);
        
                    // Referrer tokens of two characters or fewer become null; longer ones lose the
                    // opening and the closing quote.
                    String referrer = parts[10];
                    if (referrer.length() > 2)
                        referrer = referrer.substring(1, referrer.length() - 1);
                    else
                        referrer = null;
                             
                    // The agent is the last quoted string. The search starts before the final
                    // quote so that it finds the opening one.
                    int userAgentStart = parsed.lastIndexOf("\"", parsed.length() - 2);
            
                    String userAgent = parsed.substring(userAgentStart);
                    userAgent = userAgent.substring(1, userAgent.length() - 1); // remove the "s
            
                    String query = parts[6]; // request path with optional query string
                    int queryStart = query.indexOf("?");
            
                    // Everything after the first '?' is kept. A path without '?' gives a null
                    // query.
                    if (queryStart > -1)
                        query = query.substring(queryStart + 1, query.length());
                    else
                        query = null;
            
                    msg = new LogMsgBase(time.getTime(), "CLF");
            
                    msg.setFieldInternal("query", query);
                    msg.setFieldInternal("ip", ip);
                    msg.setFieldInternal("referrer", referrer);
                    msg.setFieldInternal("agent", userAgent);
                    msg.setFieldInternal("flag", new Integer(0));
                }
            } catch (RuntimeException re) {
                System.err.println(line);
                re.printStackTrace();
                throw re;
            } 
        } catch (IOException ioe) {
            logger.logp(Level.WARNING, CLASS, "getMsg", "Could not read the next line", ioe);
        } catch (ParseException pe) {
        }

        // An IOException leaves msg null, which callers read as the end of messages.
        totalTime += System.currentTimeMillis() - startTime;
        
        counter++;
        // Logs the timing and resets after every 1001 calls.
        if (counter > 1000) {
            logger.logp(Level.FINER, CLASS, "getMsg", "1000 messages in " + totalTime + " milliseconds");
            counter = 0;
            totalTime = 0;
        }

        return msg;
    }

    /**
     * Always true; the end of input shows up only as a null from getMsg.
     */
    public boolean moreMessages() {
        return true;
    }
    
    public void stop()
    {
        try {
            input.close();
        } catch (IOException ie ) {
            logger.logp(Level.WARNING, CLASS, "stop", "Got exception when closing input while shutting down",
                           ie);
        }
    }
}
