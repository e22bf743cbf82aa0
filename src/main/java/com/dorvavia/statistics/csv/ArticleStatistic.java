package com.dorvavia.statistics.csv;

import java.util.Calendar;

/**
 * The page views per hour of an article in one time slot.
 */
public class ArticleStatistic {
	private final Calendar startTime;
	private final int hitsPerHour;

	/**
	 * @param startTime
	 *            start of the time slot
	 * @param hitsPerHour
	 *            page views in the slot, extrapolated when it has not ended
	 */
	public ArticleStatistic(Calendar startTime, int hitsPerHour) {
		this.startTime = startTime;
		this.hitsPerHour = hitsPerHour;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public int getHitsPerHour() {
		return hitsPerHour;
	}

}
