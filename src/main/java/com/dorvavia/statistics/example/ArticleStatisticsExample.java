package com.dorvavia.statistics.example;

import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.statistics.csv.ArticleStatistic;
import com.dorvavia.statistics.csv.ArticleStatisticsCsvWriter;
import com.dorvavia.statistics.csv.ArticleStatisticsFactory;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinManagerHTTPFactory;
import com.dorvavia.statistics.thinsimulator.ThinSimManager;
import com.dorvavia.statistics.time.TimeResolution;

import java.io.PrintWriter;
import java.util.List;

/**
 * Prints the page views per hour of an article as CSV, one line per hour up to
 * now, from a statistics server or from the simulator.
 * <p/>
 * Usage:
 * <pre>
 * java ArticleStatisticsExample thinClientServletUrl analyzerName articleId slots
 * java ArticleStatisticsExample articleId slots
 * </pre>
 * The article's key is "//" + articleId.
 */
public class ArticleStatisticsExample
{
	public static void main(String[] argv)
	{
		ThinManager thinManager;
		String analyzerName;
		int argOffset;
		if (argv.length == 4)
		{
			thinManager = ThinManagerHTTPFactory.createThinManager(argv[0], 5000, 100, null);
			analyzerName = argv[1];
			argOffset = 2;
		}
		else if (argv.length == 2)
		{
			thinManager = new ThinSimManager();
			analyzerName = thinManager.listAnalyzers()[0];
			argOffset = 0;
		}
		else
		{
			System.err.println("Usage: ArticleStatisticsExample [thinClientServletUrl analyzerName] articleId slots");
			return;
		}
		ThinAnalyzerContext context = thinManager.getThinAnalyzerContext(analyzerName);
		if (context == null)
		{
			System.err.println("No such analyzer: " + analyzerName);
			return;
		}
		TimeResolution hour = new TimeResolution(TimeResolution.HOUR, thinManager.getCalendar());
		List<ArticleStatistic> statistics = new ArticleStatisticsFactory(context).createStatistics(
			argv[argOffset], System.currentTimeMillis(), hour, Integer.parseInt(argv[argOffset + 1]));
		PrintWriter writer = new PrintWriter(System.out);
		new ArticleStatisticsCsvWriter("date", "pageviews", new ThreadLocalDateFormat("yyyy-MM-dd HH:mm"))
			.write(statistics, writer);
		writer.flush();
	}
}
