/*
 * Overwrites a saved time selection file with an hour-resolution selection built from a
 * YYYYMMDDHHmm argument. The text is parsed in the default time zone, wrapped in an hourly
 * TimeSelection at that instant, and written by ManagerGeneric.writeSafeTimeSaved. The output file
 * name defaults to safetimesaved.sel.
 */
package com.dorvavia.statistics.server.impl.util;

import com.dorvavia.statistics.server.impl.ManagerGeneric;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * Utility to write time saved, overriding what is already saved 
 */
public class WriteSafeTimeSaved {
   /** logger CLASS constant */
   protected final static String CLASS = WriteSafeTimeSaved.class.getName(); 

   /** logger */
   protected static Logger logger = Logger.getLogger(CLASS);
   
   /**
    * Main for the utility, see printout from "--help" for usage 
    */
   public static void main(String[] args) throws Exception {
      // The timestamp is required, so running with no arguments prints usage instead of failing on
      // args[0].
      if (args.length == 0 || args[0].equals("--help")) {
         System.out.println("Usage: WriteSafeTimeSaved YYYYMMDDHHmm [filename]");
         System.out.println("Filename defaults to safetimesaved.sel");
         return;
      }
      
      String fileName = "safetimesaved.sel";
      if (args.length > 1) {
         fileName = args[1];
      }
      
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
      // Malformed text makes parse throw ParseException, which ends main before the file is
      // opened, so the existing file is left as it was.
      Date date = sdf.parse(args[0]);
      // The resolution is always HOUR, so the selection covers the hour that contains the parsed
      // minute.
      TimeSelection ts = new TimeSelection(
         new TimeResolution(
            TimeResolution.HOUR,
            Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
         ),
         date.getTime()
      );
      
      // FileOutputStream truncates an existing file, which is what replaces the previously saved
      // selection.
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(fileName)));
      ManagerGeneric.writeSafeTimeSaved(dos, ts);
   }
}
