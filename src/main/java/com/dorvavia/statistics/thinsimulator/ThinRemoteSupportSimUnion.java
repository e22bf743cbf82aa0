/*
 * Combines a real remote support with a simulated one, so that one simulated time bin appears next
 * to real data. The available-bins query adds the bin that starts the current higher-resolution
 * period to the remote result. Bin-group requests are routed by alignment: a selection that starts
 * exactly where its higher-resolution period starts goes to the simulator, and every other request
 * goes to the remote. The analyzer context, analyzer list and latest-selection queries always go
 * to the remote.
 */
package com.dorvavia.statistics.thinsimulator;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.thinclient.impl.ThinRemoteSupport;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

public class ThinRemoteSupportSimUnion implements ThinRemoteSupport {
   protected ThinSimRemoteSupport simRemoteSupport;
   protected ThinRemoteSupport remoteSupport;
   
   public ThinRemoteSupportSimUnion(ThinRemoteSupport remoteSupport, ThinSimRemoteSupport simRemoteSupport) {
      this.remoteSupport = remoteSupport;
      this.simRemoteSupport = simRemoteSupport;
   }
   
   @Override
   public TimeMultiSelection getAvailableTimeBinGroups(String analyzerName, TimeResolution timeResolution) throws Exception {
      // The remote's TimeMultiSelection is modified in place and returned, not copied.
      TimeMultiSelection tms = remoteSupport.getAvailableTimeBinGroups(analyzerName, timeResolution);
      
      // Add the simulated selection at the start of the current higher resolution period
      TimeResolution higher = timeResolution.getHigher();
      // If the higher resolution of an hour is a day, for example, sel becomes the first hour bin
      // of today.
      TimeSelection highSel = higher.createSelection(
         System.currentTimeMillis()
      );
      
      TimeSelection sel = timeResolution.createSelection(
         highSel.getStartTime()
      );
      
      
      // The contains check keeps an already-present bin from being added a second time.
      if (!tms.contains(sel)) {
         tms.union(sel);
      }
      return tms;
   }
   


   @Override
   public ThinTimeBinGroup getThinTimeBinGroup(
      ThinAnalyzerContext context, 
      String[] keyList, 
      TimeSelection selection) throws Exception {
      TimeResolution res = selection.getTimeResolution();
      TimeResolution higher = res.getHigher();
      TimeSelection highSel = higher.createSelection(
         selection.getStartTime()
      );
      
      // The test is exact equality of start times, so only selections aligned to the start of
      // their higher-resolution period are simulated, whether or not they are current.
      if (highSel.getStartTime() == selection.getStartTime()) {
         return simRemoteSupport.getThinTimeBinGroup(     
            context, 
            keyList, 
            selection
         );
      }
      
      return remoteSupport.getThinTimeBinGroup(     
         context, 
         keyList, 
         selection
      );
   }

   @Override
   public ThinAnalyzerContext getThinAnalyzerContext(ThinManager thinManager, String analyzerName, int maxGroups) throws Exception {
      // Contexts always come from the remote, even for groups that the simulator later fills.
      return remoteSupport.getThinAnalyzerContext(thinManager, analyzerName, maxGroups);
   }

   @Override
   public String[] listAnalyzers() throws Exception {
      return remoteSupport.listAnalyzers();
   }

   /**
    * Messages are not passed to either side, and callers get UnsupportedOperationException.
    */
   public boolean enqueueMessage(LogMsg message) throws Exception {
      throw new UnsupportedOperationException(
         "Not implemented."
      );
   }

   /**
    * Like enqueueMessage, this reaches neither side and always throws.
    */
   public void ping() throws Exception {
      throw new UnsupportedOperationException(
         "Not implemented."
      );
   }


   @Override
   public TimeSelection getLatestNonEmptyTimeSelection(ThinManager thinManager,
                                                       String analyzerName,
                                                       TimeResolution resolution, 
                                                       boolean closedOnly) throws Exception {
      // The remote answers alone, so the simulated bin never counts here.
      return remoteSupport.getLatestNonEmptyTimeSelection(thinManager, analyzerName, resolution, closedOnly);
   }
}
