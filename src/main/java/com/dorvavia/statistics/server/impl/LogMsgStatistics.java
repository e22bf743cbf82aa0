/*
 * Log message of type "statistics.LogMsgStatistics", time-stamped at creation, that
 * InternalAnalyzer counts by its analyzer, op and optional TimeSelection fields.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.time.TimeSelection;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogMsgStatistics 
    extends LogMsgBase
{
    static final long serialVersionUID = 7848738979091490039L;
    public static final String TYPE = "statistics.LogMsgStatistics"; 
    
    public LogMsgStatistics(String analyzer, String op, TimeSelection sel) {
        super(System.currentTimeMillis(), TYPE); 

	setFieldInternal("analyzer", analyzer);
	setFieldInternal("op", op); 
	// With a null selection the field is left out, and later getField calls for it throw
	// NoSuchFieldException.
	if (sel != null) {
	    setFieldInternal("TimeSelection", sel);
	}
    }

    public String toString() {
        TimeSelection sel = null;
        try {
            sel = (TimeSelection)getField("TimeSelection");
        } catch (NoSuchFieldException ignore) {}
        try { 
            SimpleDateFormat sdf = 
                new SimpleDateFormat("HH':'mm':'ss'.'SSS");
            // Example: a message created at 14:03:07.250 with op "save", analyzer "sales" and no
            // selection gives "14:03:07.250 save sales " with a trailing space; a missing analyzer
            // or op field makes the result null.
            return sdf.format(new Date(getTime())) + " " + 
                getFieldAsString("op") +
                " " +
                getFieldAsString("analyzer") +
                " " +
                (sel != null ? sel.toString() : "");
        } catch (NoSuchFieldException ignore) {
            return null;
        }
    }
}
