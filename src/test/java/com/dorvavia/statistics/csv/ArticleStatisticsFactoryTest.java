/*
 * Runs the factory over a simulator frozen at 10:15 UTC and asks for three HOUR statistics of
 * article "42" ending at that time. The test checks that they come oldest first, one hour apart,
 * and each at the same hourly rate.
 */
package com.dorvavia.statistics.csv;

import static org.junit.Assert.*;

import com.dorvavia.statistics.thinsimulator.ThinSimManager;
import com.dorvavia.statistics.time.TimeResolution;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/**
 * ArticleStatisticsFactory over the simulator at a fixed time.
 */
public class ArticleStatisticsFactoryTest
{
    @Test
    public void slotsOldestFirstWithOpenSlotExtrapolated()
    {
        long now = 1577873700000L; // 2020-01-01 10:15 UTC
        // This is now minus 15 minutes: 1577873700000 - 900000 = 1577872800000.
        long tenOClock = 1577872800000L;
        ThinSimManager manager = new ThinSimManager(false);
        manager.setTime(now);
        // Code 6 is HOUR; a UTC calendar keeps the hour starts independent of the default zone.
        TimeResolution hour = new TimeResolution(6, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        List<ArticleStatistic> statistics = new ArticleStatisticsFactory(manager.getThinAnalyzerContext("hitcnt"))
            .createStatistics("42", now, hour, 3);
        assertEquals(3, statistics.size());
        for (int i = 0; i < 3; i++)
        {
            // For i = 0, 1, 2 this expects 08:00, 09:00 and 10:00 UTC, the last being the open
            // hour.
            assertEquals(tenOClock - (2 - i) * 3600000L, statistics.get(i).getStartTime().getTimeInMillis());
            // Closed hours hold 3600; the open one 900 after 15 minutes, extrapolated to the hour.
            assertEquals(3600, statistics.get(i).getHitsPerHour());
        }
    }
}
