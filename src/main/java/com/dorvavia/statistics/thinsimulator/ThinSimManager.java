/*
 * A ThinManagerImpl whose remote support is either a pure simulator or a real remote combined with
 * a simulator. The setters and the clock act only in the pure-simulator case, because they check
 * the inherited remoteSupport type. Otherwise they do nothing, and the clock falls back to wall
 * time.
 */
package com.dorvavia.statistics.thinsimulator;

import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.impl.ThinManagerImpl;
import com.dorvavia.statistics.time.TimeResolution;

import java.util.Calendar;

public class ThinSimManager extends ThinManagerImpl {
   /**
    * Creates a thin manager that will produce random results.
    */
   public ThinSimManager() {
      // Change to false to get identical results
      this(true);
   }
   
   
   /**
    * By the argument order of the other constructor, this passes an allowed oldness of 0, 100
    * default max groups and a null calendar.
    */
   public ThinSimManager(boolean makeRandom) {
      super(
         new ThinSimRemoteSupport(
            makeRandom
         ), 
         0, 
         100, 
         null
      );
   }
   
   public ThinSimManager(
      ThinManager manager, 
      long remoteGroupAllowedOldness, 
      int defaultMaxGroups, 
      Calendar calendar, 
      boolean makeRandom) {
      // The given manager must be a ThinManagerImpl, or the cast throws ClassCastException; its
      // remote support becomes the real half of the union.
      super(
         new ThinRemoteSupportSimUnion(
            ((ThinManagerImpl) manager).getThinRemoteSupport(), 
            new ThinSimRemoteSupport(
               makeRandom
            )
         ), 
         remoteGroupAllowedOldness, 
         defaultMaxGroups, 
         calendar
      );
   }
  
   /**
    * When remoteSupport is a ThinRemoteSupportSimUnion, this and the next two setters do nothing.
    */
   public void setTime(long now) {
      if (remoteSupport instanceof ThinSimRemoteSupport) {
         ((ThinSimRemoteSupport) remoteSupport).setTime(now);
      }
   }
   
   public void addKey(String key) {
      if (remoteSupport instanceof ThinSimRemoteSupport) {
         ((ThinSimRemoteSupport) remoteSupport).addKey(key);
      }
   }
   
   public void setLiveResolutions(TimeResolution[] resolutions) {
      if (remoteSupport instanceof ThinSimRemoteSupport) {
         ((ThinSimRemoteSupport) remoteSupport).setLiveResolutions(resolutions);
      }
   }
   
   /**
    * Without a pure simulator there is no settable clock, so wall-clock time is used.
    */
   public long getCurrentTime() {
      if (remoteSupport instanceof ThinSimRemoteSupport) {
         return ((ThinSimRemoteSupport) remoteSupport).getCurrentTime();
      } else {
         return System.currentTimeMillis();
      }
   }
}
