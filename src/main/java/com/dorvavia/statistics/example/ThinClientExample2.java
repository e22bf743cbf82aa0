package com.dorvavia.statistics.example;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinManagerHTTPFactory;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.statistics.time.TimeSelectionIterator;

import java.util.Enumeration;

/**
 * This is a java application that shows how to use the Statistics system
 * from a remote application.
 * <p/>
 * Usage:
 * <pre>
 * java ThinClientExample2 thinClientServletUrl analyzerName timeSelection|timeResolution key [field]
 * </pre>
 * If a time resolution is given instead of a time selection, the latest
 * available selection is followed and printed once a second.
 */
public class ThinClientExample2
{
	public static void main (String []argv)
	{
		try {
			if (argv.length < 4) {
				System.err.println (
					"Usage: ThinClientExample2 thinClientServletUrl analyzerName timeSelection|timeResolution key [field]");
				return;
			}
			
			long remoteGroupAllowedOldness = 5000;
			int defaultMaxGroups = 1000;
			
			ThinManager thinManager = ThinManagerHTTPFactory.createThinManager (argv[0], remoteGroupAllowedOldness, defaultMaxGroups, null);
			String analyzerName = argv[1];
			String timeSelectionStr = argv[2];
			String key = argv[3];
			String fieldName = null;
			if (argv.length >= 5)
				fieldName = argv[4];
			boolean lastTail = false;
	
			ThinAnalyzerContext context = thinManager.getThinAnalyzerContext (analyzerName);
			if (context == null) {
				System.err.println ("No such analyzer: " + analyzerName);
				return;
			}
			
			TimeResolution resolution = null;
			// Null when the argument is not a selection. It is then parsed as a resolution name,
			// and the latest selection is followed.
			TimeSelection selection = TimeSelection.createTimeSelection (timeSelectionStr, thinManager.getCalendar());
			if (selection != null)
				resolution = selection.getTimeResolution ();
			else
	    		resolution = new TimeResolution (TimeResolution.parseResolutionName (timeSelectionStr), thinManager.getCalendar());
	
			int i = 0;
			while (true) {
				// i also limits the listing below. It reaches 10 during the first pass, so only
				// the first pass prints up to 9 selections.
				i++;
	
				TimeMultiSelection tms = context.getAvailableTimeBinGroups (resolution);
				if (tms != null) {
					if (selection == null) {
						// With only a resolution given, the first listing picks the latest
						// selection and turns on following.
						selection = tms.getLast ();
						lastTail = true;
					}
	
					System.out.println ("Available " + tms.getFirst());
	
					TimeSelectionIterator t = tms.timeSelectionIterator ();
					while (t.hasNext ()) {
						TimeSelection sel = t.nextTimeSelection ();
						if (i < 10) {
							System.out.println (sel);
							i ++;
						}
					}
					System.out.println ("/Available " + tms.getLast ());
				}
	
				try {
					System.out.println ("--- " + selection);
	
					ThinTimeBinGroup thinGroup = context.getThinTimeBinGroup (selection);
					if (thinGroup == null) {
						System.out.println ("no group!");
					}
					else {
						System.out.println ("Got group, closed=" + thinGroup.isClosed() + ", keyCount=" + thinGroup.getKeyCount());
					}
		
					// If thinGroup is null this throws, and the inner catch prints the trace. When
					// following, the loop then tries again after the sleep.
					ThinTimeBin thinTimeBin = thinGroup.getThinTimeBin (key);
					if (thinTimeBin == null) {
						System.out.println ("no data for key " + key);
						Enumeration e = thinGroup.enumerateKeys ();
						while (e.hasMoreElements())
							System.out.print ("key='" + e.nextElement() + "', ");
						System.out.println ("");
					}
					else if (fieldName != null) {
						System.out.println (thinTimeBin.getField (fieldName));
					}
					else {
						String[] fieldNames = thinTimeBin.getFieldNames();
						if (fieldNames == null) {
							System.out.println ("Error: no fielsNames (can't happen)");
						}
						else {
							for (int j=0; j<fieldNames.length; j++) {
								System.out.print (fieldNames[j] + "=");
								System.out.println (thinTimeBin.getField (fieldNames[j]));
							}
						}
					}
					
					// A fixed selection is printed once and then the loop ends.
					if (!lastTail)
						break;
	
					// get the latest selection for the next round
					tms = context.getAvailableTimeBinGroups (resolution);
					// Moves to the newest selection so that each pass follows the latest data.
					selection = tms.getLast ();
				}
				catch (Exception e) {
					e.printStackTrace();
					// A fixed selection is tried once, also when it fails.
					if (!lastTail)
						break;
				}
				finally {
					// Runs on break and after exceptions too, so every pass, including the last,
					// waits one second.
					Thread.sleep (1000);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
	}
}
