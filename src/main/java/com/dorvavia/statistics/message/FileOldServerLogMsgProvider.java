package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsg;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads old-server text lines, assumed sorted by time, from a file, and can position itself at the
 * first line with a given time.
 */
public class FileOldServerLogMsgProvider 
    implements LogMsgProvider {

    public final static String CLASS = FileOldServerLogMsgProvider.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    protected File file;
    protected RandomAccessFile fd;
    protected long curTime; // time of the current message
    protected long maxTime; // maximum time (stop incrementing curTime after this time)
    
    /**
     * maxTime ETERNITY means getMsg applies no upper time bound.
     */
    public FileOldServerLogMsgProvider(String file) throws IOException {
        File f = new File(file);
        fd = new RandomAccessFile(f, "r");
        curTime = 0;
        maxTime = ETERNITY;
    }
    
    /**
     * NOW is replaced by the current clock. Later getMsg calls start at beginTime and return null
     * past endTime.
     */
    public void selectMessages(long beginTime, long endTime)
	throws IllegalArgumentException {
        if (beginTime == NOW)
            beginTime = System.currentTimeMillis();
        curTime = beginTime;
        maxTime = endTime;
        seek();
    }

    /**
     * Binary search over byte offsets. p is how much the range [a, b) shrank in one step, and the
     * loop ends once a step shrinks nothing; p starts at 1 only to enter the loop.
     */
    protected void seek() {
        try {
            // binary search for the target time
            long a = 0;
            long b = fd.length();
            long p = 1;
            long plast;
            long f;
            LogMsg msg;

            while (p > 0) {
                f = a + (b - a) / 2;
                System.out.println("a="+a+", b="+b+", progress="+p);
                plast = b - a;
                fd.seek(f);
                msg = getMsg(); msg = getMsg(); // get two msgs, in case we are in the middle of a message
                for (int c = 0; c < 10 && (msg == null || msg.getTime() <= 0); c++)
                    msg = getMsg();
                // Also reached when the lines ahead are past maxTime, because getMsg returns null
                // for those; no backward scan happens then.
                if (msg == null)
                    // can't find next usable msg
                    return;
                if (msg.getTime() < curTime)
                    a = f; // jump in second half
                else if (msg.getTime() > curTime)
                    b = f; // jump in first half
                else if (msg.getTime() == curTime)
                    break;
                p = plast - (b - a);
            }
            // An exact hit (the loop broke with p above 0) may be a later line of several with the
            // same time, so scan back for an earlier one. Without one, the lines from a are read
            // up to the first that is not earlier than curTime.
            if (p > 0) {
                seekBackwards();
            } else {
                fd.seek(a);
                if (a > 0)
                    getMsg(); // a line fragment, or a line earlier than curTime
                do {
                    f = fd.getFilePointer();
                    msg = getMsg();
                } while (msg != null && msg.getTime() < curTime);
                fd.seek(f);
            }
        } catch(Exception e) { 
            e.printStackTrace();
        }
    }

    /**
     * Steps back in 100-byte windows. Within each window it returns at the start of the first line
     * whose time equals curTime, and it gives up once the window reaches offset 0. Lines that give
     * no message are passed over.
     */
    protected void seekBackwards() {
        try {
            long p = fd.getFilePointer();
            LogMsg msg;
            long beforeP = p;

            while (true) {
                p = beforeP - 100;
                if (p < 0)
                    p = 0;
                fd.seek(p);
                // Discards the line fragment at the window start; at offset 0 there is none.
                if (p > 0)
                    msg = getMsg();
                p = fd.getFilePointer();

                System.out.println("p="+p+", beforeP="+beforeP);
                while (p < beforeP) {
                    long candidate = fd.getFilePointer();
                    msg = getMsg();
                    System.out.println("candidate="+candidate);
                    if (msg != null && msg.getTime() == curTime) {
                        // Rewinds so that the next getMsg returns this matching line.
                        fd.seek(candidate);
                        return;
                    }
                    p = candidate;
                }
                if (beforeP <= 0)
                    return; // no, we can't find curTime
                beforeP = beforeP - 100;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    

    public LogMsg getMsg() {
        try {
            String line;

            // RandomAccessFile.readLine maps each byte to one char, so multi-byte text is not
            // decoded.
            line = fd.readLine();
            if (line == null)
                return null;
            LogMsg msg = new LogMsgOldServerText(line);

            // Lines past maxTime read as null, ending the selection. Unparsable lines also give
            // null through the catch.
            if (maxTime == ETERNITY 
                || msg.getTime() <= maxTime)
                return msg;
            else
                return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Only 0 or 1, not a byte count; 1 means the pointer is before end of file.
     */
    public int available () {
        try {
            if (fd.length() <= fd.getFilePointer())
                return 0;
            else
                return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    public void close() {
        try {
            if (fd != null)
                fd.close();
        } catch (Exception e) {
        }
    }


    /**
     * Demo of selecting from the start, at a fixed time and past the end of a log file in the
     * working directory.
     */
    public static void main(String[] argv) {
        try {
            FileOldServerLogMsgProvider provider = 
                new FileOldServerLogMsgProvider("dn10000.log");
            LogMsg msg;

            System.out.println("t=0");
            provider.selectMessages(0, LogMsgProvider.ETERNITY);
            msg = provider.getMsg();
            System.out.println(msg);

            System.out.println("t=1064452176632");
            provider.selectMessages(1064452176632L, LogMsgProvider.ETERNITY);
            msg = provider.getMsg();
            System.out.println(msg);

            System.out.println("t=9999999999999");
            provider.selectMessages(9999999999999L, LogMsgProvider.ETERNITY);
            msg = provider.getMsg();
            System.out.println(msg);

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }


    /**
     * True while bytes remain, even if every remaining line is past maxTime.
     */
    public boolean moreMessages()
    {
        return available() > 0;
    }

    public void stop()
    {
        try {
            fd.close();
        } catch (IOException ie ) {
            logger.logp(Level.WARNING, CLASS, "stop", "Got exception when closing input while shutting down",
                           ie);
        }
    }    
}
