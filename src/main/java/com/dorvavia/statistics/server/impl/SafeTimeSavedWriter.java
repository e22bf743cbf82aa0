/*
 * Command-line helper for a safe-time-saved file. Given a time string and a file, it stores a DAY
 * TimeSelection starting at that time through ManagerGeneric.writeSafeTimeSaved. Given only a
 * file, it reads the selection back and prints its start time.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * To write in a file for use as safe time save. For testing purposes.
 */
public class SafeTimeSavedWriter
{
	protected static final String CLASS = SafeTimeSavedWriter.class.getName(); 
	protected static Logger logger = Logger.getLogger(CLASS);

	static String dateFormat = "yyyyMMddHHmm";
	
	public static void main(String[] argv) throws Exception
	{
		// Any other argument count only prints the usage line.
		if (argv.length == 1 || argv.length == 2)
		{
			if (argv.length > 1)
			{
				// write
				String inTime = argv[0];
				File file = new File(argv[1]);

				// A single DAY selection is written from the parsed start time.
				DateFormat df = new SimpleDateFormat(dateFormat);
				// Parsing uses the default time zone and locale and throws ParseException on text
				// that doesn't match the twelve-digit pattern, so the output file is never created
				// for bad input.
				Date inDate = df.parse(inTime);
				System.out.println(inTime + " via " + dateFormat + " is " + inDate);

				DataOutputStream dos = new DataOutputStream(new FileOutputStream(file)); 

				try
				{
					ManagerGeneric.writeSafeTimeSaved(dos, new TimeSelection(new TimeResolution(TimeResolution.DAY), inDate.getTime()));				
				}
				finally
				{
					// Closing in finally releases the file even when the write throws.
					dos.close();
				}
			}
			else
			{
				// read
				File file = new File(argv[0]);

				DateFormat df = new SimpleDateFormat(dateFormat);

				DataInputStream dis = new DataInputStream(new FileInputStream(file)); 
				try
				{
					// The leading int is read and discarded so the stream sits at the serialized
					// selection.
					dis.readInt();
					// The selection is rebuilt with the local default calendar, so the printed
					// time is local.
					TimeSelection sel = TimeSelection.create(dis, Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()));
					System.out.println(df.format(sel.getStartTimeAsDate()));
				}
				finally
				{
					dis.close();
				}
			}
		}
		else
		{
			System.err.println("Usage: <cmd> [yyyyMMDDHHmm] < file>");
		}
	}
}
