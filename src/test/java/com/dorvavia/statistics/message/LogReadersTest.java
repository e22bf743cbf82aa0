/*
 * Feeds small logs in the old server format, a ';'-separated text format and the combined log
 * format to their readers, and checks the times and fields read. setUp saves the default zone and
 * locale and sets the locale to US. tearDown restores both, since single tests change them
 * further.
 */
package com.dorvavia.statistics.message;

import static org.junit.Assert.*;

import com.dorvavia.statistics.message.example.InputStreamOldServerLogMsgProvider;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log readers on small logs. The providers parse times in the default time zone and locale.
 */
public class LogReadersTest
{
    /**
     * Gives each test a fresh folder, removed afterwards, for the log file of the seek test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TimeZone zone;
    private Locale locale;

    @Before
    public void setUp()
    {
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown()
    {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /**
     * Encodes the text as UTF-8 bytes for the stream-based providers.
     */
    private static ByteArrayInputStream in(String text)
        throws Exception
    {
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    @Test
    public void oldServerUrlRequest()
        throws Exception
    {
        // The leading "7:" is an id before the time. The asserts map the '#'-separated message
        // fields: the second to baseurl, the fifth to a, the seventh to query, then agent, ip and
        // referrer; the sixth is empty.
        LogMsg msg = new LogMsgOldServerText("7:1064452176632;u1;ap;s;sv;0;URL_REQUEST;"
            + "x#/p.html#d1#v1#42##q=1#Agent/1.0#10.0.0.1#http://r/");
        assertEquals(1064452176632L, msg.getTime());
        assertEquals("URL_REQUEST", msg.getType());
        assertEquals("u1", msg.getField("userid"));
        assertEquals("/p.html", msg.getField("baseurl"));
        assertEquals("42", msg.getField("a"));
        assertEquals("q=1", msg.getField("query"));
        assertEquals("Agent/1.0", msg.getField("agent"));
        assertEquals("10.0.0.1", msg.getField("ip"));
        assertEquals("http://r/", msg.getField("referrer"));

        // No id, and a ':' in the message.
        String noId = "1064452176632;u1;ap;s;sv;0;URL_REQUEST;x#http://h/p.html";
        // Without an id the line starts with the time, and the ':' in "http:" must not be read as
        // an id separator.
        msg = new LogMsgOldServerText(noId);
        assertEquals(1064452176632L, msg.getTime());
        assertEquals("http://h/p.html", msg.getField("baseurl"));
        // The stream provider reads the same line; moreMessages is asked before getMsg.
        InputStreamOldServerLogMsgProvider stream = new InputStreamOldServerLogMsgProvider(in(noId + "\n"));
        assertTrue(stream.moreMessages());
        assertEquals(1064452176632L, stream.getMsg().getTime());
    }

    @Test
    public void oldServerFileSeeksToTheFirstLineNotBeforeTheTime()
        throws Exception
    {
        // Twelve lines with times 1000 to 12000 ms, one second apart.
        File log = folder.newFile("dn10000.log");
        FileWriter writer = new FileWriter(log);
        for (int i = 1; i <= 12; i++)
        {
            writer.write((1000 * i) + ";u" + i + ";ap;s;sv;0;URL_REQUEST;x#/p" + i + ".html\n");
        }
        writer.close();
        FileOldServerLogMsgProvider p = new FileOldServerLogMsgProvider(log.getPath());
        p.selectMessages(0, LogMsgProvider.ETERNITY);
        assertEquals(1000, p.getMsg().getTime());
        // No line has time 7500, so reading starts at the first line not before it, 8000.
        p.selectMessages(7500, LogMsgProvider.ETERNITY);
        assertEquals(8000, p.getMsg().getTime());
        p.stop();
    }

    @Test
    public void textLog()
        throws Exception
    {
        // In UTC, "2005-01-05 10:30" reads as 1104921000000.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The '#' line is skipped, the next line names the fields, and the '"' quote keeps the ';'
        // inside "/a;b".
        TextLogMsgProvider p = new TextLogMsgProvider(
            in("# comment\ntype;time;page;ip\nview;2005-01-05 10:30;\"/a;b\";10.0.0.1\n"), ";", "\"");
        LogMsg msg = p.getMsg();
        assertEquals("view", msg.getType());
        assertEquals(1104921000000L, msg.getTime());
        assertEquals("/a;b", msg.getField("page"));
        assertEquals("10.0.0.1", msg.getField("ip"));
        // There is only one data line, so the provider is then empty and getMsg gives null.
        assertFalse(p.moreMessages());
        assertNull(p.getMsg());
    }

    @Test
    public void combinedLog()
        throws Exception
    {
        // The zone matches the -0700 offsets in the lines.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-07:00"));
        // Month names are English whatever the locale, and a line whose date does not parse is
        // passed over.
        Locale.setDefault(Locale.GERMANY);
        CLFLogMsgProvider p = new CLFLogMsgProvider(in(
            "10.0.0.1 - frank [10/Oct/2000:13:55:36 -0700] \"GET /a.html?x=1 HTTP/1.0\" 200 2326"
            + " \"http://www.example.com/start.html\" \"AgentOne/1.0\"\n"
            + "10.0.0.9 - - [2000-10-10T13:56:00] \"GET /x.html HTTP/1.0\" 200 1 \"-\" \"X/1.0\"\n"
            + "10.0.0.2 - - [10/Oct/2000:13:56:47 -0700] \"GET /b.html HTTP/1.0\" 200 100"
            + " \"http://ref.example.org/\" \"AgentTwo/2.0\"\n"
            + "10.0.0.3 - - [10/Oct/2000:13:57:58 -0700] \"GET /c.html?y=2 HTTP/1.0\" 200 100"
            + " \"-\" \"AgentThree/3.0\"\n"));
        // Columns are ip, agent, referrer and query. The second log line has an unparsable date
        // and is passed over, so there are three rows. A "-" referrer is kept as "-", and a URL
        // without '?' gives a null query.
        String[][] expected = {
            {"10.0.0.1", "AgentOne/1.0", "http://www.example.com/start.html", "x=1"},
            {"10.0.0.2", "AgentTwo/2.0", "http://ref.example.org/", null},
            {"10.0.0.3", "AgentThree/3.0", "-", "y=2"}};
        // 13:55:36 at -0700 is 20:55:36 UTC, and the kept lines are 71 s apart: 13:55:36,
        // 13:56:47, 13:57:58.
        long time = 971211336000L; // 2000-10-10 20:55:36 UTC
        for (int i = 0; i < expected.length; i++)
        {
            LogMsg msg = p.getMsg();
            assertEquals(time + i * 71000L, msg.getTime());
            assertEquals(expected[i][0], msg.getField("ip"));
            assertEquals(expected[i][1], msg.getField("agent"));
            assertEquals(expected[i][2], msg.getField("referrer"));
            assertEquals(expected[i][3], msg.getField("query"));
        }
        // After the three kept lines the reader is exhausted and gives null.
        assertNull(p.getMsg());
    }
}
