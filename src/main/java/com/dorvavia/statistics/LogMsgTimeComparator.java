package com.dorvavia.statistics;

import com.dorvavia.statistics.message.logging.LogMsg;

import java.io.Serializable;
import java.util.Comparator;

/** 
 * Compares logmsg by their time, naturally, so the earlier
 * things are considered less than the later events.
 *
 */
public class LogMsgTimeComparator
    implements Comparator, Serializable
{
    static final long serialVersionUID = 3270793395805218687L;

    public int compare(Object o1, Object o2)
    {
        int result = 0;
        
        // A pair that is not two LogMsg objects compares as equal (0).
        if ((o1 instanceof LogMsg) && (o2 instanceof LogMsg))
        {
            LogMsg msg1 = (LogMsg) o1;
            LogMsg msg2 = (LogMsg) o2;
            
            // Reduced to -1, 0 or 1 rather than cast to int, because narrowing the long difference
            // could flip its sign.
            long d = msg1.getTime() - msg2.getTime();
            
            if (d < 0)
            {
                result = -1;
            } else if (d > 0)
            {
                result = 1;
            }
        }
        
        return result;
    }
    
}
