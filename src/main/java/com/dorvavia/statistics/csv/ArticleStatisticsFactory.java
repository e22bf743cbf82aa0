package com.dorvavia.statistics.csv;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Generates article statistics for an article from the page view counts
 * stored in Thin Time Bin Groups.
 * 
 * A number of time slots in the past will be used starting from a specified
 * time.
 */
public class ArticleStatisticsFactory {

	private final ThinAnalyzerContext thinAnalyzerContext;

	public ArticleStatisticsFactory(ThinAnalyzerContext thinAnalyzerContext) {
		this.thinAnalyzerContext = thinAnalyzerContext;
	}

	/**
	 * Creates a number of ArticleStatistics based on page view counting from
	 * the traffic analysis information.
	 * 
	 * @param articleId
	 *            id of the content
	 * @param time
	 *            number of ms passed since 1970-01-01 to use as a starting
	 *            point for the ArticleStatistics generation. If it is before
	 *            the latest Time Bin Group, a selection matching this time is
	 *            used instead.
	 * @param resolution
	 *            one of the supported resolutions in the system (see
	 *            TimeResolution)
	 * @param numberOfSlots
	 *            number of time slots to generate ArticleStatistics for,
	 *            one ArticleStatistic per resolution element.
	 * 
	 * @return a list of ArticleStatistics (empty if no data exists) with the
	 *         number of page views extrapolated to the full length of a time
	 *         slot that has not yet ended. The returned statistics is sorted
	 *         by start date with oldest first.
	 */
	public List<ArticleStatistic> createStatistics(String articleId, long time,
			TimeResolution resolution, int numberOfSlots) {
		List<ArticleStatistic> articleStatistics = new ArrayList<ArticleStatistic>();
		// Null here means no traffic data at all, and an empty list is returned.
		ThinTimeBinGroup latest = thinAnalyzerContext
				.getLatestThinTimeBinGroup(resolution, false);

		// If we get null back there is no traffic data for any articles.
		if (latest != null) {
			TimeSelection currentSelection = latest.getTimeSelection();
			// If the latest selection starts after the provided time, fall back
			// on using a selection matching the provided time instead.
			if (time < currentSelection.getStartTime()) {
				// Used only when time is earlier than the latest selection. A later time still
				// starts from the latest selection.
				currentSelection = new TimeSelection(resolution, resolution
						.getStartTime(time));
			}
			// The key for an article's page views consists of // + the
			// content id.
			String path = "//";
			// Each pass steps one slot of the given resolution back in time. Zero or less gives an
			// empty list.
			for (int i = 0; i < numberOfSlots; i++) {
				TimeSelection previousSelection = currentSelection.previous();
				addArticleStatisticForIntervalToList(path + articleId,
						currentSelection, previousSelection, articleStatistics,
						time);
				currentSelection = previousSelection;
			}
		}
		return articleStatistics;
	}

	private void addArticleStatisticForIntervalToList(String articleKey,
			TimeSelection currentSelection, TimeSelection previousSelection,
			List<ArticleStatistic> articleStatistics, long currentTime) {
		int numberOfPageviews = getArticlePageViews(articleKey, currentSelection);
		int pageViewsPerHour = getExtrapolatedPageViews(numberOfPageviews,
				currentSelection, previousSelection, currentTime);
		Calendar statisticStartTime = getSelectionAsCalendar(currentSelection);
		ArticleStatistic articleStatistic = new ArticleStatistic(
				statisticStartTime, pageViewsPerHour);
		// Inserted at the front because the loop runs newest to oldest, so the list ends up oldest
		// first.
		articleStatistics.add(0, articleStatistic);
	}

	private Calendar getSelectionAsCalendar(TimeSelection selection) {
		// Cloned so that setting the time leaves the resolution's calendar unchanged.
		Calendar statisticStartTime = (Calendar) selection.getTimeResolution().getCalendar().clone();
		statisticStartTime.setTimeInMillis(selection.getStartTime());
		return statisticStartTime;
	}

	/**
	 * Calculate the total number of page views expected in the time selection
	 * based on page views up until now.
	 * 
	 * @param numberOfPageviews
	 * @param currentSelection
	 * @param previousSelection
	 * @param currentTime
	 * @return
	 */
	int getExtrapolatedPageViews(int numberOfPageviews,
			TimeSelection currentSelection, TimeSelection previousSelection,
			long currentTime) {
		// getLastTime is the last millisecond inside the slot, so +1 is the exclusive end.
		// Example: an hour from 10:00:00.000 has last time 10:59:59.999 and end 11:00:00.000.
		long endTime = currentSelection.getLastTime() + 1;
		// The selection has not ended yet, e.g. the current one (now).
		int hits;
		// Only a slot that has not ended is extrapolated. Finished slots return the raw count.
		if (endTime > currentTime) {
			long startTime = currentSelection.getStartTime();
			long timeElapsed = (currentTime - startTime);
			// Extrapolate the hits to the selection length period. E.g. 700
			// hits in one minute should mean that 42000 hits are expected
			// this hour
			if (timeElapsed > 0) {
				// The product is computed in long. Example: 700 views after 60,000 ms of a
				// 3,600,000 ms slot gives 700 * 3,600,000 / 60,000 = 42,000.
				hits = (int) (numberOfPageviews * (endTime - startTime) / timeElapsed);
			} else {
				// currentTime at or before the slot start. The raw count is used, and no division
				// by zero occurs.
				hits = numberOfPageviews;
			}

		} else {
			hits = numberOfPageviews;
		}
		return hits;
	}

	/**
	 * Returns number of page views for the content id in the Time Bin Group
	 * of the given selection.
	 * 
	 * @param articleKey
	 *            key of the content that should be scanned for page views.
	 * @param selection
	 *            selection of the Time Bin Group to grab page views from
	 * @return 0 if no data exists
	 */
	int getArticlePageViews(String articleKey,
			TimeSelection selection) {
		ThinTimeBinGroup currentTimeBinGroup = this.thinAnalyzerContext
				.getThinTimeBinGroup(selection);
		ThinTimeBin articleTimeBin = null;
		if (currentTimeBinGroup != null) {
			articleTimeBin = currentTimeBinGroup.getThinTimeBin(articleKey);
			int numberOfPageviews;
			if (articleTimeBin != null) {
				// The count is stored as a decimal string in field "int0". A missing or
				// non-numeric value makes parseInt throw.
				String numberOfPageviewsString = articleTimeBin
						.getField("int0");
				numberOfPageviews = Integer
						.parseInt(numberOfPageviewsString);
			} else {
				numberOfPageviews = 0;
			}
			return numberOfPageviews;
		}
		// No group exists for this selection.
		return 0;
	}

}
