/*
 * Writes two hourly statistics to a string through the CSV writer and checks the exact output: a
 * header built from the two titles joined by ';', then one line per statistic with its start
 * formatted by the given pattern and its value. The default time zone is set to UTC before each
 * test and restored after it.
 */
package com.dorvavia.statistics.csv;

import static org.junit.Assert.*;

import com.dorvavia.common.lang.ThreadLocalDateFormat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The CSV of two article statistics; dates are formatted in the default time zone.
 */
public class ArticleStatisticsCsvWriterTest {
	private TimeZone zone;

	@Before
	public void setUp() {
		zone = TimeZone.getDefault();
		// Per the class comment, dates are formatted in the default zone, so UTC makes the UTC
		// starts below print as 10:00 and 11:00.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void writesHeaderAndOneLinePerSlot() {
		List<ArticleStatistic> stats = new ArrayList<ArticleStatistic>();
		for (int hour = 10; hour <= 11; hour++) {
			Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Clearing zeroes seconds and milliseconds, so each start is exactly on the hour.
			start.clear();
			start.set(2005, Calendar.JANUARY, 5, hour, 0);
			// The value hour * 100 + 7 gives 1007 and 1107, one distinct value per line.
			stats.add(new ArticleStatistic(start, hour * 100 + 7));
		}
		StringWriter out = new StringWriter();
		new ArticleStatisticsCsvWriter("Date", "Views", new ThreadLocalDateFormat(
				"yyyy-MM-dd HH:mm")).write(stats, new PrintWriter(out));
		assertEquals("Date;Views\n2005-01-05 10:00;1007\n2005-01-05 11:00;1107\n",
				out.toString());
	}
}
