/*
 * Tests ThinManagerImpl's per-analyzer group cache and ThinSimManager on top of it, with
 * CountingSupport as the remote side. CountingSupport records how often each selection is fetched.
 * It returns a group whose "/" bin holds "7", marked closed when the selection starts before
 * openFrom. The first test checks that closed groups are fetched once, that open ones are fetched
 * again after a wait, and that the group limit evicts. The second checks which hours the simulator
 * answers itself and which go to the remote.
 */
package com.dorvavia.statistics.thinclient.impl;

import static org.junit.Assert.*;

import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.thinsimulator.ThinSimManager;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The thin manager and its contexts over a remote support that counts its
 * fetches and gives "7" for every key.
 */
public class ThinManagerImplTest
{
    private static final TimeResolution HOUR = new TimeResolution(6, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    /** 2020-01-01 00:00 UTC, the first hour of a day. */
    private static final TimeSelection MIDNIGHT = HOUR.createSelection(1577836800000L);

    static class CountingSupport implements ThinRemoteSupport
    {
        /**
         * Keyed by TimeSelection, so equal selections built separately share one count.
         */
        Map<TimeSelection, Integer> fetches = new HashMap<TimeSelection, Integer>();
        /** Groups from here on are open. */
        long openFrom;

        CountingSupport(long openFrom)
        {
            this.openFrom = openFrom;
        }

        int fetches(TimeSelection selection)
        {
            Integer n = fetches.get(selection);
            return n == null ? 0 : n.intValue();
        }

        public ThinAnalyzerContext getThinAnalyzerContext(ThinManager thinManager, String name, int maxGroups)
        {
            return new ThinAnalyzerContextImpl((ThinManagerImpl) thinManager, name, maxGroups);
        }

        public String[] listAnalyzers()
        {
            return new String[] {"a"};
        }

        public TimeMultiSelection getAvailableTimeBinGroups(String name, TimeResolution res)
        {
            return null;
        }

        public TimeSelection getLatestNonEmptyTimeSelection(ThinManager m, String name, TimeResolution res,
            boolean closedOnly)
        {
            return null;
        }

        public ThinTimeBinGroup getThinTimeBinGroup(ThinAnalyzerContext context, String[] keys, TimeSelection sel)
        {
            // The count goes up before the group is built, so every call counts, including calls
            // for groups that the cache later drops.
            fetches.put(sel, fetches(sel) + 1);
            ThinTimeBinGroupImpl group = new ThinTimeBinGroupImpl(
                (ThinAnalyzerContextImpl) context, sel, sel.getStartTime() < openFrom, 0);
            ThinTimeBinImpl bin = new ThinTimeBinImpl();
            bin.setField("int0", "7");
            group.setThinTimeBin("/", bin);
            return group;
        }
    }

    @Test
    public void cacheFetchesOnlyOldOpenGroupsAgain() throws Exception
    {
        TimeSelection closed = MIDNIGHT;
        TimeSelection open = MIDNIGHT.next();
        CountingSupport support = new CountingSupport(open.getStartTime());
        ThinAnalyzerContext context = new ThinManagerImpl(support, 500, 10, null).getThinAnalyzerContext("a");
        // Three rounds still fetch each selection only once, because repeated calls are answered
        // from the cache.
        for (int i = 0; i < 3; i++)
        {
            context.getThinTimeBinGroup(closed);
            context.getThinTimeBinGroup(open);
        }
        assertEquals(1, support.fetches(closed));
        assertEquals(1, support.fetches(open));
        // After 700 ms the closed group is still served from the cache with its "7", but the open
        // one is fetched a second time.
        Thread.sleep(700);
        assertEquals("7", context.getThinTimeBinGroup(closed).getThinTimeBin("/").getField("int0"));
        context.getThinTimeBinGroup(open);
        assertEquals(1, support.fetches(closed));
        assertEquals(2, support.fetches(open));

        // Only maxGroups groups are kept: the least recently used one goes.
        context = new ThinManagerImpl(support, 200, 1, null).getThinAnalyzerContext("a");
        context.getThinTimeBinGroup(closed);
        context.getThinTimeBinGroup(closed.previous());
        context.getThinTimeBinGroup(closed);
        // 3 is 1 from the first context plus 2 here: fetching closed.previous() pushed closed out,
        // since maxGroups is 1.
        assertEquals(3, support.fetches(closed));
    }

    @Test
    public void unionTakesFirstBinOfEachHigherPeriodFromSimulator() throws Exception
    {
        // Long.MAX_VALUE makes every group from the support closed.
        CountingSupport support = new CountingSupport(Long.MAX_VALUE);
        ThinManagerImpl remote = new ThinManagerImpl(support, 0, 10, null);
        ThinAnalyzerContext context = new ThinSimManager(remote, 0, 10, null, false).getThinAnalyzerContext("a");
        // The simulator gives a closed hour its length in seconds.
        assertEquals("3600", context.getThinTimeBinGroup(MIDNIGHT).getThinTimeBin("/").getField("int0"));
        assertEquals("7", context.getThinTimeBinGroup(MIDNIGHT.next()).getThinTimeBin("/").getField("int0"));
        // dayBefore is also the first hour of a day, exactly 86,400,000 ms (24 h) earlier.
        TimeSelection dayBefore = HOUR.createSelection(MIDNIGHT.getStartTime() - 86400000L);
        assertEquals("3600", context.getThinTimeBinGroup(dayBefore).getThinTimeBin("/").getField("int0"));
        // Both first hours of a day were answered by the simulator without a fetch, while
        // MIDNIGHT.next() was fetched once and kept the support's "7".
        assertEquals(0, support.fetches(MIDNIGHT) + support.fetches(dayBefore));
        assertEquals(1, support.fetches(MIDNIGHT.next()));
    }
}
