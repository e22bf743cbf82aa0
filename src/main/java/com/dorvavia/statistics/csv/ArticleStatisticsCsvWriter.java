/*
 * Writes article statistics as semicolon-separated text: write emits a header line built from the
 * two labels, then one line per ArticleStatistic with its start time and hits per hour. The date
 * and decimal formats are set up once in the constructor and reused for every line. Each line ends
 * with a bare newline.
 */
package com.dorvavia.statistics.csv;

import com.dorvavia.common.lang.ThreadLocalDateFormat;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Class for writing statistics data for an article as a csv, with one line
 * per time slot.
 */
public class ArticleStatisticsCsvWriter {
	private final ThreadLocalDateFormat dateFormat;
	private final DecimalFormat decimalFormat;
	private final String dateLabel;
	private final String pageViewsPerHourLabel;

	public ArticleStatisticsCsvWriter(String dateLabel,
			String pageViewsPerHourLabel, ThreadLocalDateFormat dateFormat) {
		this.dateLabel = dateLabel;
		this.pageViewsPerHourLabel = pageViewsPerHourLabel;
		this.dateFormat = dateFormat;
		// US symbols keep the decimal separator a dot whatever the default locale; at most two
		// fraction digits are shown, so 12.5 prints as 12.5 and 3.0 as 3.
		decimalFormat = new DecimalFormat("##########.##",
				new DecimalFormatSymbols(Locale.US));
	}

	/**
	 * Writes a header line and one line per article statistic to the writer.
	 * 
	 * @param articleStatistics
	 */
	public void write(List<ArticleStatistic> articleStatistics,
			PrintWriter writer) {
		writeHeader(writer);
		for (ArticleStatistic articleStatistic : articleStatistics) {
			writeArticleStatistic(articleStatistic, writer);
		}
	}

	private void writeArticleStatistic(ArticleStatistic articleStatistic,
			PrintWriter writer) {
		Calendar startTime = articleStatistic.getStartTime();
		String dateString = dateFormat.format(startTime.getTime());
		double hitsPerHour = articleStatistic.getHitsPerHour();
		String hitsPerHourString = decimalFormat.format(hitsPerHour);
		// Appends without flushing or closing; the writer stays with the caller of write.
		writer.append(dateString).append(";").append(hitsPerHourString).append(
				"\n");
	}

	private void writeHeader(PrintWriter writer) {
		writer.append(dateLabel).append(";").append(pageViewsPerHourLabel)
				.append("\n");
	}

}
