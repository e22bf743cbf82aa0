/*
 * Reads a saved time selection from a file and prints it, first in the form the TimeSelection
 * prints itself and then as its start date in yyyyMMdd form. The file is opened and handed to
 * ManagerGeneric.readSafeTimeSaved along with a calendar for the default time zone and locale. The
 * stream is closed before anything is printed.
 */
package com.dorvavia.statistics.server.impl.util;

import com.dorvavia.statistics.server.impl.ManagerGeneric;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * Utility to read the saved time selection from a file and print it.
 */
public class ReadSafeTimeSaved {
   /** logger CLASS constant */
   protected final static String CLASS = ReadSafeTimeSaved.class.getName(); 

   /** logger */
   protected static Logger logger = Logger.getLogger(CLASS);
   
   /**
    * Main for the utility, see printout from "--help" for usage 
    */
   public static void main(String[] args) throws Exception {
      // Help is shown only when the first argument is exactly "--help"; any other first argument
      // is taken as the file name.
      if (args.length > 0 && args[0].equals("--help")) {
         System.out.println("Usage: ReadSafeTimeSaved [filename]");
         System.out.println("Filename defaults to safetimesaved.sel");
         return;
      }
      
      String fileName = "safetimesaved.sel";
      if (args.length > 0) {
         fileName = args[0];
      }
      
      // Only the day is printed, so the hour and minute of the start time are dropped.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
      DataInputStream dis = new DataInputStream(new FileInputStream(new File(fileName)));
      TimeSelection ts;
      // The finally block closes the stream even when reading throws, and the exception still ends
      // main.
      try {
         ts = ManagerGeneric.readSafeTimeSaved(
            dis, 
            Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
         );
      } finally {
         dis.close();
      }
      Date date = ts.getStartTimeAsDate();
      
      System.out.println(ts);
      System.out.println(sdf.format(date));
   }
}
