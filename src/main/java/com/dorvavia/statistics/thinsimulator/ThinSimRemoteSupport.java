/*
 * Generates thin-client statistics locally instead of asking a server. Availability, bin groups
 * and the latest selection are all derived from one clock, which is either a time set by setTime
 * or, when none is set, the system time. Each bin group is pre-filled with a value for every
 * registered key, and a value is made on demand for keys asked for later. A value is the bin
 * duration in ms times a per-key popularity, stored as seconds in field "int0". The sets of keys
 * and live resolutions can be changed between calls.
 */
package com.dorvavia.statistics.thinsimulator;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.thinclient.impl.ThinAnalyzerContextImpl;
import com.dorvavia.statistics.thinclient.impl.ThinManagerImpl;
import com.dorvavia.statistics.thinclient.impl.ThinRemoteSupport;
import com.dorvavia.statistics.thinclient.impl.ThinTimeBinGroupImpl;
import com.dorvavia.statistics.thinclient.impl.ThinTimeBinImpl;
import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

/**
 * Simulated remote support that generates time bin data locally
 * instead of fetching it from a server.
 */
public class ThinSimRemoteSupport implements ThinRemoteSupport {
   /**
    * Both tables are used as sets, with each element mapped to itself.
    */
   Hashtable keys = new Hashtable();
   Hashtable liveResolutions = new Hashtable();
   
   /**
    * Caches one popularity per key, no matter which selection first produced it.
    */
   Hashtable popularity = new Hashtable();
   
   boolean makeRandom;
   Random random = new Random();
   /**
    * A negative value means no time was set, so the system clock is used.
    */
   long currentTime = -1;
   
   public ThinSimRemoteSupport(boolean makeRandom) {
      this.makeRandom = makeRandom;
      
      String[] defaultKeys = new String[]{
         "/",
         "/sport",
         "/news",
         "/editorial",
         "/opinion",
         "/science",
         "/internet",
         "/garden"
      };
      
      putArrayInTable(
         defaultKeys,
         this.keys
      );
      
      // Every resolution is live by default, so current bins are served at all of them until
      // setLiveResolutions narrows the set.
      putArrayInTable(
         new TimeResolution[] {
            new TimeResolution(TimeResolution.SECOND),
            new TimeResolution(TimeResolution.MINUTE),
            new TimeResolution(TimeResolution.HOUR),
            new TimeResolution(TimeResolution.DAY),
            new TimeResolution(TimeResolution.WEEK),
            new TimeResolution(TimeResolution.MONTH),
            new TimeResolution(TimeResolution.YEAR)
         },
         this.liveResolutions
      );
   }
   
   public void putArrayInTable(Object[] array, Hashtable table) {
      for (int i = 0;i < array.length;i++) {
         table.put(
            array[i],
            array[i]
         );
      }
   }
   
   public void addKey(String key) {
      keys.put(key, key);
   }
   
   /**
    * This replaces the live set rather than adding to it, and an empty array leaves no resolution
    * live.
    */
   public void setLiveResolutions(TimeResolution[] resolutions) {
      liveResolutions.clear();
      putArrayInTable(
         resolutions,
         liveResolutions
      );
   }
   
   @Override
   public ThinAnalyzerContext getThinAnalyzerContext(
      ThinManager thinManager,
      String analyzerName, 
      int maxGroups) throws Exception {
      
      return new ThinAnalyzerContextImpl(
         (ThinManagerImpl) thinManager,
         analyzerName, 
         maxGroups
      );
   }

   @Override
   public TimeMultiSelection getAvailableTimeBinGroups(String analyzerName, TimeResolution timeResolution) throws Exception {
      TimeSelection nowSel = timeResolution.createSelection(getCurrentTime());
      
      // For resolutions above HOUR, the current open bin is left out and the range ends at the one
      // before it.
      if (nowSel.getTimeResolution().getResolution() > TimeResolution.HOUR) {
         nowSel = nowSel.previous();
      }
      
      TimeMultiSelection tms = new TimeMultiSelection();
      // The range reaches about 31 bins back below YEAR and one bin back otherwise. For
      // example, with 3600000 ms bins it reaches 111600000 ms back.
      int multi = 1;
      if (nowSel.getTimeResolution().getResolution() < TimeResolution.YEAR) {
         multi = 31;
      }
      
      // The length of one bin is taken from the distance between the end bin and the bin before
      // it, so for months it depends on which month comes before.
      long approx = 
         (
            multi * 
            (
               nowSel.getStartTime() - 
               nowSel.previous().getStartTime()
            )
         );
      
      TimeSelection oldSel = timeResolution.createSelection(nowSel.getStartTime() - approx);
      
      // The result is a single interval from oldSel through nowSel.
      tms.union(
         new TimeInterval(
            oldSel,
            nowSel
         )
      );

      return tms;
   }
   
   /**
    * The value is |sin(key hash) + sin(start time in whole seconds)| + 0.1, which lies between 0.1
    * and 2.1. Only the first selection seen for a key affects its cached value, and 1.0 is
    * returned when randomness is off.
    */
   protected double getPopularity(String key, TimeSelection sel) {
      if (makeRandom) {
         Double p = (Double) popularity.get(key);
         if (p == null) {
            double d = Math.sin(key.hashCode());
            d += Math.sin(sel.getStartTime()/1000);
            if (d < 0) {
               d = -d;
            }
            d = 0.1 + d;
            p = new Double(d);
            popularity.put(key, p);
         }
         return p.doubleValue();
      }
      
      return 1.0;
   }

   @Override
   public ThinTimeBinGroup getThinTimeBinGroup(ThinAnalyzerContext context, String[] keyList, 
         TimeSelection selection) throws Exception {
      ThinTimeBinGroupImpl tbg = null;
      
      
      long now = getCurrentTime();
      TimeResolution timeResolution = selection.getTimeResolution();
      
      TimeSelection nowSel = timeResolution.createSelection(now);
      
      // Past bins get the length of the bin before the current one, and the current bin gets the
      // time elapsed in it.
      long dur = computeValue(selection);
      if (nowSel.getStartTime() == selection.getStartTime()) {
         dur = now - nowSel.getStartTime();
      }
      
      boolean isClosed = true;
      long serverTime = selection.getStartTime();
      // Only the bin containing now is live; it stays open and reports the current time as its
      // server time.
      if (nowSel.getStartTime() == selection.getStartTime()) {
         // live
         if (!liveResolutions.containsKey(selection.getTimeResolution())) {
            // A live bin at a resolution outside liveResolutions yields null and no group.
            return null;
         }
         isClosed = false;
         
         serverTime = getCurrentTime();
      }

      // The anonymous subclass builds and stores a bin on first lookup for any key that was not
      // pre-filled, so later lookups return the same bin.
      tbg = new ThinTimeBinGroupImpl((ThinAnalyzerContextImpl) context, selection, isClosed, serverTime) {
         @Override
         public ThinTimeBin getThinTimeBin(String key) {
            ThinTimeBin bin = super.getThinTimeBin(key);
            if (bin == null) {
               bin = new ThinTimeBinImpl();
               
               long dur = computeValue(this.selection);
               dur = (long) (dur * getPopularity(key, this.selection));
               // Milliseconds become whole seconds; for example, a full 3600000 ms hour bin with
               // popularity 1.0 gives "3600".
               bin.setField("int0", String.valueOf(dur / 1000));
               
               setThinTimeBin(key, bin);
            }
            return bin;
         }
      };
      
      // Fill it with data
      Enumeration e = keys.keys();
      // Only keys registered at this moment are pre-filled; keys added later are still served by
      // the lazy lookup above.
      while (e.hasMoreElements()) {
         String key = (String) e.nextElement();
         long d = (long) (dur * getPopularity(key, selection));
         
         ThinTimeBin bin = new ThinTimeBinImpl();
         bin.setField("int0", String.valueOf(d / 1000));
         
         tbg.setThinTimeBin(key, bin);
      }

      return tbg;
   }

   /**
    * Returns elapsed time for the current bin, otherwise the length of the bin just before the
    * current one. For example, at 10:15 with hour bins the current selection gives 900000 ms, and
    * any past hour gives 3600000 ms.
    */
   protected long computeValue(TimeSelection selection) {
      long now = getCurrentTime();
      TimeResolution timeResolution = selection.getTimeResolution();
      
      TimeSelection nowSel = timeResolution.createSelection(now);
      long dur = nowSel.getStartTime() - nowSel.previous().getStartTime();
      if (nowSel.getStartTime() == selection.getStartTime()) {
         dur = now - nowSel.getStartTime();
      }
      return dur;
   }

   @Override
   public String[] listAnalyzers() throws Exception {
      return new String[] {
         "hitcnt",
         "depcnt",
         "somecnt"
      };
   }
   
   public void setTime(long time) {
      this.currentTime = time;
   }
   
   /**
    * The set time is fixed and does not advance by itself, so every call returns the same instant
    * until setTime is called again.
    */
   public long getCurrentTime() {
      if (currentTime < 0) {
         return System.currentTimeMillis();
      }
      return currentTime;
   }

   @Override
   public TimeSelection getLatestNonEmptyTimeSelection(ThinManager manager, String analyzerName, TimeResolution res, boolean closedOnly) {
      // Returns the current bin, or with closedOnly the one before it, because every simulated bin
      // counts as non-empty.
      TimeSelection sel = res.createSelection(getCurrentTime());
      if (closedOnly) {
         sel = sel.previous();
      }
      return sel;
   }
   
   /**
    * Messages are not simulated, and callers get UnsupportedOperationException.
    */
   public boolean enqueueMessage(LogMsg message) throws Exception {
      throw new UnsupportedOperationException(
         "Not implemented."
      );
   }
   
   public void ping() throws Exception {
      throw new UnsupportedOperationException(
         "Not implemented."
      );
   }
}
