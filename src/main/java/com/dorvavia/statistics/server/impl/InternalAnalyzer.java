/*
 * Counts LogMsgStatistics messages in integer time bins that are found or created through the
 * context under the type name "statistics.TimeBinInt"; every other message is ignored.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinInt;
import com.dorvavia.statistics.analyzer.CommonAnalyzerBase;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeSelection;

public class InternalAnalyzer 
    extends CommonAnalyzerBase 
{
    public InternalAnalyzer() {
    }
    public int getEstimatedKeyCount() {
	return 0;
    }

    public int getTimeBinByteSize() {
	return 0;
    }

    public void message(LogMsg msg, TimeSelection timeSelection, ServerAnalyzerContext context) {
	try {
	    if (msg instanceof LogMsgStatistics) {
		LogMsgStatistics statMsg = (LogMsgStatistics)msg;
		String analyzer = statMsg.getFieldAsString("analyzer");
		String op = statMsg.getFieldAsString("op");
		// Example: analyzer "sales" and op "save" count into "sales-save"; a selection whose
		// resolution name is "day" also counts into "sales-day-save".
		String key = analyzer + "-" + op;
		TimeBinInt bin = (TimeBinInt)context.findTimeBin(timeSelection, key, "statistics.TimeBinInt");
		bin.increment();
		// resolution event
		try {
		    // A message built with a null selection has no such field; the NoSuchFieldException is
		    // swallowed, so only the first count is made.
		    TimeSelection sel = (TimeSelection)statMsg.getField("TimeSelection");
		    key = analyzer + "-" + sel.getTimeResolution().getResolutionName() + "-" + op;
		    bin = (TimeBinInt)context.findTimeBin(timeSelection, key, "statistics.TimeBinInt");
		    bin.increment();
		} catch (NoSuchFieldException ignore) { }
	    }
	} catch (NoSuchFieldException e) {
	    e.printStackTrace();
	}
    }

    public TimeBin createTimeBin(TimeSelection timeSelection, 
				 Object data,
				 Object key) {
	TimeBin bin = super.createTimeBin(timeSelection, data, key);
	if (bin != null) {
	    return bin;
	} else {
	    // A fresh TimeBinInt is used only when the base class builds nothing.
	    return new TimeBinInt();
	}
    }
}
