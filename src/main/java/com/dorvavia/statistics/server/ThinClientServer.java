package com.dorvavia.statistics.server;

import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The interface <code>ThinClientServer</code> defines the operations
 * that write analyzer data to a <code>DataOutputStream</code> on
 * behalf of a thin client.
 */
public interface ThinClientServer {
    /**
     * Each method writes one reply to dos. The thin client must read the fields in the same order.
     */
    public void writeAnalyzerNameList(Manager manager, DataOutputStream dos)
	throws IOException;
    public void writeThinAnalyzerContext(AnalyzerContext analyzerContext, DataOutputStream dos)
	throws IOException;
    public void writeThinAvailableTimeBinGroups(AnalyzerContext analyzerContext, TimeResolution timeResolution, DataOutputStream dos)
	throws IOException;
    /**
     * timeBinNames selects which bins of the selection are written.
     */
    public void writeThinTimeBinGroup(AnalyzerContext analyzerContext, String[] timeBinNames, TimeSelection timeSelection, DataOutputStream dos) 
	throws IOException;
}
