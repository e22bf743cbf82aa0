/*
 * Drives a ManagerGeneric end to end with one FieldAnalyzerBase registered as "pages". It is fed
 * CLF messages whose page field is counted per MINUTE, with each HOUR built from the minute
 * groups. Every test follows the same order: build the manager with the helpers, feed timestamped
 * messages, which ends with doTasks, then read counts back through getTimeBinGroup. The tests
 * cover closing and summarizing, stored files and their reload by a fresh manager, memory and bin
 * limits, saved up-to hours, covering selections, the presenter, analyzer properties, filters,
 * internal statistics and a failed registration.
 */
package com.dorvavia.statistics.server.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvavia.statistics.CommonPresenter;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.TimeBinInt;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.analyzer.FieldAnalyzerBase;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.thinutil.ThinUtil;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The manager with a FieldAnalyzerBase counting pages, MINUTE fed by messages
 * and HOUR summarized from it, on 2005-01-05 in UTC.
 */
public class ManagerGenericTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The UTC calendar is shared by both resolutions and by time(), so bin boundaries and stored
     * file names do not depend on the JVM's default zone.
     */
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    TimeResolution minute = new TimeResolution(2, cal);
    TimeResolution hour = new TimeResolution(6, cal);

    /**
     * Only the first eight characters are read, so a whole message such as "13:00:10 /a" can be
     * passed; clear() on the clone drops leftover milliseconds, so the result is exactly
     * 13:00:10.000 on 2005-01-05 UTC.
     */
    long time(String hhmmss)
    {
        Calendar c = (Calendar) cal.clone();
        c.clear();
        c.set(2005, Calendar.JANUARY, 5, Integer.parseInt(hhmmss.substring(0, 2)),
            Integer.parseInt(hhmmss.substring(3, 5)), Integer.parseInt(hhmmss.substring(6, 8)));
        return c.getTimeInMillis();
    }

    /**
     * Extra properties come as name/value pairs and are set after analyzerClass and fields, so
     * they can override them. MINUTE gets no source and the given memory and bin limits. HOUR
     * names MINUTE as its source, gets -1 for both limits and takes hourAccum as its last flag.
     */
    ManagerGeneric manager(File storage, long keepMinuteMemory, int keepMinuteBins, boolean hourAccum, String... properties)
    {
        ManagerGeneric manager = new ManagerGeneric(new ManagerConfig(cal), storage);
        ThinClientServlet.PropertiesConfiguration config = new ThinClientServlet.PropertiesConfiguration();
        config.properties.setProperty("analyzerClass", FieldAnalyzerBase.class.getName());
        config.properties.setProperty("fields", "page");
        for (int i = 0; i < properties.length; i += 2)
        {
            config.properties.setProperty(properties[i], properties[i + 1]);
        }
        manager.register("pages", config);
        Analyzer analyzer = context(manager).getAnalyzer();
        manager.addTimeAccumInfo(analyzer, minute, null, keepMinuteMemory, 0, keepMinuteBins, false);
        manager.addTimeAccumInfo(analyzer, hour, minute, -1, 0, -1, hourAccum);
        return manager;
    }

    /**
     * The cast to the implementation class gives access to findTimeBinGroup, the soft cache, the
     * analyzer and the presenter used by the tests.
     */
    static ManagerAnalyzerContextImpl context(ManagerGeneric manager)
    {
        return (ManagerAnalyzerContextImpl) manager.getAnalyzerContext("pages");
    }

    /** Feeds "hh:mm:ss page" messages of type CLF, then runs the tasks. */
    void feed(ManagerGeneric manager, String... messages)
    {
        for (int i = 0; i < messages.length; i++)
        {
            LogMsgBase msg = new LogMsgBase(time(messages[i]), "CLF");
            // The page is everything after index 8, e.g. "13:00:10 /a" gives "/a".
            msg.setFieldInternal("page", messages[i].substring(9));
            manager.message(msg);
        }
        // Pending tasks run once after the whole batch, so the queries that follow see the closed
        // and summarized groups.
        manager.doTasks();
    }

    /**
     * Looks up the group of the given resolution that contains hhmm:00. A missing group and a
     * missing key both give 0, so a 0 cannot tell them apart.
     */
    int count(ManagerGeneric manager, TimeResolution res, String hhmm, String key)
    {
        TimeBinGroup group = manager.getTimeBinGroup("pages", res.createSelection(time(hhmm + ":00")));
        TimeBin bin = group == null ? null : group.getTimeBin(key);
        return bin == null ? 0 : ((TimeBinInt) bin).get();
    }

    /**
     * Four messages in the hour of 13:00 (/a three times, /b once), then one at 14:00:05 that
     * starts a new minute and a new hour.
     */
    static final String[] HOUR_OF_PAGES = {"13:00:10 /a", "13:00:20 /b", "13:01:05 /a", "13:02:30 /a", "14:00:05 /a"};

    @Test
    public void countsMinutesAndSummarizesTheHour()
    {
        ManagerGeneric manager = manager(null, -1, -1, false);
        feed(manager, HOUR_OF_PAGES);

        // Minute 13:00 holds /a and /b once each, 13:01 and 13:02 hold /a once each, and 13:01 is
        // already closed because later messages came after it.
        assertEquals(1, count(manager, minute, "13:00", "/b"));
        assertEquals(1, count(manager, minute, "13:02", "/a"));
        assertTrue(manager.getTimeBinGroup("pages", minute.createSelection(time("13:01:00"))).isClosed());
        // The hour sums its minutes: /a is 1 + 1 + 1 = 3 and /b is 1.
        assertEquals(3, count(manager, hour, "13:00", "/a"));
        assertEquals(1, count(manager, hour, "13:00", "/b"));

        // Available minutes run from the first message's minute to that of 14:00:05; DAY was never
        // added, so it gives null.
        TimeMultiSelection available = manager.getAvailableTimeBinGroups("pages", minute);
        assertEquals(minute.createSelection(time("13:00:00")), available.getFirst());
        assertEquals(minute.createSelection(time("14:00:00")), available.getLast());
        assertNull(manager.getAvailableTimeBinGroups("pages", new TimeResolution(8, cal)));
        // With closedOnly true the newest minute is 13:02, because 14:00 is still open. With false
        // it is 14:00. For HOUR it is 13:00, since no group for the 14:00 hour exists yet.
        assertEquals(minute.createSelection(time("13:02:00")),
            manager.getLatestNonEmptyTimeSelection("pages", minute, true));
        assertEquals(minute.createSelection(time("14:00:00")),
            manager.getLatestNonEmptyTimeSelection("pages", minute, false));
        assertEquals(hour.createSelection(time("13:00:00")),
            manager.getLatestNonEmptyTimeSelection("pages", hour, false));

        // No message between 14:00 and 23:30: only the hour of 14:00 is summarized.
        feed(manager, "23:30:00 /b");
        assertEquals(hour.createSelection(time("14:00:00")),
            manager.getAvailableTimeBinGroups("pages", hour).getLast());
    }

    @Test
    public void savedGroupsAreFoundByTheNextManagerWhichPassesOverSavedTime() throws Exception
    {
        File storage = tmp.newFolder();
        feed(manager(storage, -1, -1, false), HOUR_OF_PAGES);
        // Closed groups are stored under the analyzer's name as their selection's string form plus
        // .bin, e.g. MINUTE_2_-1_20050105_1301_C.bin for the 13:01 minute.
        assertTrue(new File(storage, "pages/MINUTE_2_-1_20050105_1301_C.bin").exists());
        assertTrue(new File(storage, "pages/HOUR_6_-1_20050105_1300_C.bin").exists());

        // A second manager over the same folder loads the first one's groups from disk, with the
        // same counts, and lists 13:00 as its first available minute.
        ManagerGeneric next = manager(storage, -1, -1, false);
        TimeBinGroup group = next.getTimeBinGroup("pages", minute.createSelection(time("13:00:00")));
        assertTrue(group.isPersistentSource());
        assertEquals(1, count(next, minute, "13:00", "/a"));
        assertEquals(3, count(next, hour, "13:00", "/a"));
        assertEquals(minute.createSelection(time("13:00:00")), next.getAvailableTimeBinGroups("pages", minute).getFirst());

        // The saved hour ends at 13:59:59.999, so a message of 13:30 is passed over.
        feed(next, "13:30:00 /a", "14:00:30 /a");
        // No group is made for 13:30, while 14:00:30 starts the 14:00 minute with a count of 1.
        assertNull(next.getTimeBinGroup("pages", minute.createSelection(time("13:30:00"))));
        assertEquals(1, count(next, minute, "14:00", "/a"));
    }

    @Test
    public void keepTimesMoveGroupsOutOfMemoryAndKeepBinsRemovesTheOldestSaved() throws Exception
    {
        File storage = tmp.newFolder();
        // The MINUTE memory limit is 0 and the bin limit 1: closed minutes leave memory, and of
        // the saved minute files only the newest, 13:02, stays beside the hour's file.
        ManagerGeneric manager = manager(storage, 0, 1, false);
        feed(manager, HOUR_OF_PAGES);

        TimeSelection first = minute.createSelection(time("13:01:00"));
        ManagerAnalyzerContextImpl context = context(manager);
        // The 13:01 minute is neither in memory nor on disk any more, so findTimeBinGroup with
        // false returns null.
        assertNull(context.findTimeBinGroup(first, false));
        String[] minutes = new File(storage, "pages").list();
        Arrays.sort(minutes);
        assertArrayEquals(new String[] {"HOUR_6_-1_20050105_1300_C.bin", "MINUTE_2_-1_20050105_1302_C.bin"}, minutes);

        // Still found in storage, once out of the soft cache too.
        TimeSelection last = minute.createSelection(time("13:02:00"));
        context.getTimeBinGroups(minute).timeGroupsSoftCache.clear();
        assertEquals(1, count(manager, minute, "13:02", "/a"));
        // isPersistentSource shows that the 13:02 group was read back from its file.
        assertTrue(manager.getTimeBinGroup("pages", last).isPersistentSource());
    }

    @Test
    public void keepAccumSavesTheNewestUpToHourUntilTheHourIsComplete() throws Exception
    {
        File storage = tmp.newFolder();
        // With hourAccum true, the open hour of 13:00 is saved as a .acc file, named by
        // toString(1) of the newest up-to selection.
        ManagerGeneric manager = manager(storage, -1, -1, true);
        feed(manager, "13:00:10 /a", "13:00:20 /b", "13:01:05 /a", "13:02:30 /a");

        TimeSelection upTo = hour.createUpToSelection(time("13:02:00"));
        String[] saved = new File(storage, "pages").list();
        Arrays.sort(saved);
        // Only the closed minutes 13:00 and 13:01 are summed, so /a counts 2 (13:00:10 and
        // 13:01:05); 13:02:30 sits in the still-open minute.
        assertEquals(upTo.toString(1) + ".acc", saved[0]);
        assertTrue(saved[1].startsWith("MINUTE"));
        TimeBinGroup accum = manager.getTimeBinGroup("pages", upTo);
        assertEquals(2, ((TimeBinInt) accum.getTimeBin("/a")).get());
        assertEquals(upTo, new DefaultAnalyzerStorage().getStoredAccInfo(hour, context(manager)).getFirst());

        // The 14:00:05 message completes the hour: it is written as a .bin file and no .acc file
        // is left.
        feed(manager, "14:00:05 /a");
        assertTrue(new File(storage, "pages/HOUR_6_-1_20050105_1300_C.bin").exists());
        assertEquals(0, new File(storage, "pages").list((dir, name) -> name.endsWith(".acc")).length);
    }

    @Test
    public void thinUtilCoversEachMinuteWithDataOnceWithinTheBounds()
    {
        ManagerGeneric manager = manager(null, -1, -1, false);
        // The hour of 12:00 is summarized, the one of 14:00 is still open.
        feed(manager, "12:59:00 /a", "14:00:10 /a", "14:01:05 /a");
        Vector resolutions = new Vector(Arrays.asList(hour, minute));
        // Asks for selections from HOUR and MINUTE covering 12:58:30 to 14:01:30. The result holds
        // MINUTE selections only, 12:59 and then 14:00, although the hour of 12:00 is summarized
        // and 14:01 holds a message.
        Vector covering = ThinUtil.getCoveringSelections(time("12:58:30"), time("14:01:30"), resolutions, context(manager), cal);
        assertEquals(Arrays.asList(minute.createSelection(time("12:59:00")), minute.createSelection(time("14:00:00"))), covering);
    }

    @Test
    public void presenterReportsChildrenAndTopList()
    {
        ManagerGeneric manager = manager(null, -1, -1, false);
        feed(manager, "13:00:10 /news", "13:00:20 /news/x", "13:01:05 /news", "13:02:30 /sport", "14:00:05 /a");
        CommonPresenter presenter = (CommonPresenter) context(manager).getPresenter();
        TimeSelection hour13 = hour.createSelection(time("13:00:00"));

        // The reports of a summarized hour are its keys: /news, /news/x and /sport, while /a falls
        // in the 14:00 hour.
        String[] reports = presenter.getReports("default", hour13);
        Arrays.sort(reports);
        assertArrayEquals(new String[] {"/news", "/news/x", "/sport"}, reports);
        // No DAY resolution: the keys of the hours it covers.
        reports = presenter.getReports("default", new TimeResolution(8, cal).createSelection(time("13:00:00")));
        Arrays.sort(reports);
        assertArrayEquals(new String[] {"/news", "/news/x", "/sport"}, reports);
        // /news/x is the only child of /news.
        assertArrayEquals(new String[] {"/news/x"}, presenter.getChildReports("default", "/news", hour13));

        Vector keys = new Vector();
        // getTopList under "/" with a limit of 2 fills keys with two keys. The first is /news,
        // counted 2 from 13:00:10 and 13:01:05.
        TimeBin[] top = presenter.getTopList(hour13, "/", false, 2, keys);
        assertEquals(2, keys.size());
        assertEquals("/news", keys.get(0));
        assertEquals(2, ((TimeBinInt) top[0]).get());
    }

    @Test
    public void maximumKeysAndAccumVersionSummaries()
    {
        // With maximumkeys set to 1, the hour holds /a with its full 3 and no /b.
        ManagerGeneric manager = manager(null, -1, -1, false, "maximumkeys", "1");
        feed(manager, HOUR_OF_PAGES);
        assertEquals(3, count(manager, hour, "13:00", "/a"));
        assertEquals(0, count(manager, hour, "13:00", "/b"));

        // With keepaccumversion, a key with the suffix .acc appears beside /a. In minute 13:02 it
        // reads 3, the /a hits from 13:00 through 13:02, and the hour keeps both /a and /a.acc at
        // 3.
        manager = manager(null, -1, -1, false, "keepaccumversion", "true");
        feed(manager, HOUR_OF_PAGES);
        assertEquals(3, count(manager, minute, "13:02", "/a.acc"));
        assertEquals(3, count(manager, hour, "13:00", "/a"));
        assertEquals(3, count(manager, hour, "13:00", "/a.acc"));
    }

    @Test
    public void filtersRejectMessages()
    {
        // basicfilter0 matches page /b, and the analyzer accepts only the CLF type. The OTHER
        // message with /a at 13:00:30 is therefore not counted, so minute 13:00 has /a once
        // (13:00:10) and no /b.
        ManagerGeneric manager = manager(null, -1, -1, false,
            "basicfilter0.fieldname", "page", "basicfilter0.fieldvalue", "/b");
        manager.filterAddType(context(manager).getAnalyzer(), "CLF");
        LogMsgBase other = new LogMsgBase(time("13:00:30"), "OTHER");
        other.setFieldInternal("page", "/a");
        manager.message(other);
        feed(manager, HOUR_OF_PAGES);
        assertEquals(1, count(manager, minute, "13:00", "/a"));
        assertEquals(0, count(manager, minute, "13:00", "/b"));
    }

    @Test
    public void internalStatisticsCountTheOperations()
    {
        ManagerGeneric manager = manager(null, -1, -1, false);
        feed(manager, HOUR_OF_PAGES);
        // The operation counts live in a separate ManagerGeneric and are read from the resolution
        // 100 selection at time 0. After one batch, the analyzer and its HOUR have each been
        // summarized once, and the internal manager has no internal manager of its own.
        ManagerGeneric internal = (ManagerGeneric) manager.getInternalManager();
        String name = InternalAnalyzer.class.getName();
        TimeBinGroup group = internal.getTimeBinGroup(name, new TimeResolution(100, cal).createSelection(0));
        assertEquals(1, ((TimeBinInt) group.getTimeBin("pages-summarize")).get());
        assertEquals(1, ((TimeBinInt) group.getTimeBin("pages-HOUR-summarize")).get());
        assertNull(internal.getInternalManager());
    }

    @Test
    public void registerRejectsAnUnknownClass()
    {
        // An unknown analyzerClass makes register throw IllegalArgumentException with a message,
        // and no analyzer is left registered.
        ManagerGeneric manager = new ManagerGeneric(new ManagerConfig(cal), null);
        ThinClientServlet.PropertiesConfiguration config = new ThinClientServlet.PropertiesConfiguration();
        config.properties.setProperty("analyzerClass", "no.such.Analyzer");
        try
        {
            manager.register("x", config);
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertNotNull(e.getMessage());
        }
        assertEquals(0, manager.listAnalyzers().length);
    }
}
