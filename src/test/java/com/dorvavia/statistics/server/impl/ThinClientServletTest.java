package com.dorvavia.statistics.server.impl;

import static org.junit.Assert.*;

import com.dorvavia.statistics.message.LogMsgFactory;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinManagerHTTPFactory;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.thinclient.impl.ThinManagerImpl;
import com.dorvavia.statistics.thinclient.impl.ThinRemoteSupportSocketImpl;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The servlet in an embedded Jetty over a small CLF log, reached through the
 * thin client over HTTP.
 */
public class ThinClientServletTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TimeZone zone;
    private Locale locale;
    private Server server;
    private String url;

    @Before
    public void setUp() throws Exception
    {
        // The defaults are JVM-wide, so they are saved here for tearDown.
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        // CLFLogMsgProvider parses times in the default zone, month names in the default locale.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        File log = write("access.log",
            "10.0.0.1 - - [01/Jan/2020:10:00:10 +0000] \"GET /a.html HTTP/1.0\" 200 10 \"-\" \"A/1.0\"\n"
            + "10.0.0.1 - - [01/Jan/2020:10:00:40 +0000] \"GET /b.html HTTP/1.0\" 200 10 \"-\" \"A/1.0\"\n"
            + "10.0.0.2 - - [01/Jan/2020:10:01:05 +0000] \"GET /a.html HTTP/1.0\" 200 10 \"-\" \"B/1.0\"\n");
        // Backslashes become slashes because a properties file reads a backslash as an escape,
        // which would break Windows paths.
        File config = write("statistics.properties",
            "storage=" + new File(folder.getRoot(), "storage").getPath().replace('\\', '/') + "\n"
            + "analyzers=pages\n"
            + "pages.analyzerClass=com.dorvavia.statistics.analyzer.FieldAnalyzerBase\n"
            + "pages.resolutions=MINUTE,HOUR\n"
            + "pages.fields=ip\n"
            + "log.file=" + log.getPath().replace('\\', '/') + "\n"
            + "log.format=clf\n");
        // This is set before the server starts, since setInitOrder(0) loads the servlet at
        // startup.
        System.setProperty(ThinClientServlet.CONFIG_PROPERTY, config.getPath());

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port; getLocalPort reads it back after start().
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(ThinClientServlet.class, "/thinclient").setInitOrder(0);
        server.setHandler(context);
        server.start();
        url = "http://127.0.0.1:" + connector.getLocalPort() + "/thinclient";
    }

    @After
    public void tearDown() throws Exception
    {
        try
        {
            if (server != null)
            {
                server.stop();
            }
        }
        finally
        {
            // This runs in finally, so the property, zone and locale are restored even when stop()
            // throws.
            System.clearProperty(ThinClientServlet.CONFIG_PROPERTY);
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    private File write(String name, String text) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        // FileWriter uses the platform charset; the texts written here are plain ASCII.
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    /** Polls for up to 10 s until the group holds the count for the key. */
    private static ThinTimeBinGroup waitFor(Callable<ThinTimeBinGroup> fetch, String key, String count)
        throws Exception
    {
        ThinTimeBinGroup group = null;
        // Each try waits 50 ms. A null group or a missing key just means another try.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50))
        {
            group = fetch.call();
            ThinTimeBin bin = group == null ? null : group.getThinTimeBin(key);
            // Counts come back as strings in field int0, so they are compared with equals, e.g.
            // against "1".
            if (bin != null && count.equals(bin.getField("int0")))
            {
                return group;
            }
        }
        fail("No count " + count + " for " + key + " in " + (group == null ? null : group.getTimeSelection()));
        // fail throws, so this line is never reached.
        return null;
    }

    @Test
    public void thinClientOverHttp() throws Exception
    {
        ThinManager manager = ThinManagerHTTPFactory.createThinManager(url, 0, 100, null);
        // The socket-style support is used below to enqueue a message, ping and send raw calls.
        ThinRemoteSupportSocketImpl support =
            (ThinRemoteSupportSocketImpl) ((ThinManagerImpl) manager).getThinRemoteSupport();
        assertArrayEquals(new String[] {"pages"}, manager.listAnalyzers());
        // An unknown analyzer name gives null rather than an exception.
        assertNull(manager.getThinAnalyzerContext("nope"));
        final ThinAnalyzerContext context = manager.getThinAnalyzerContext("pages");
        final TimeResolution minute = new TimeResolution(2, manager.getCalendar());
        final TimeResolution hour = new TimeResolution(6, manager.getCalendar());
        TimeSelection first = minute.createSelection(1577872800000L); // 2020-01-01 10:00 UTC
        Callable<ThinTimeBinGroup> latest = () -> context.getLatestThinTimeBinGroup(minute, false);

        // The log is read on a thread.
        ThinTimeBinGroup open = waitFor(latest, "10.0.0.2", "1");
        // The latest minute is 10:01, still open since nothing later has arrived; first is 10:00.
        assertEquals(first.next(), open.getTimeSelection());
        assertFalse(open.isClosed());
        TimeMultiSelection available = context.getAvailableTimeBinGroups(minute);
        assertEquals(first, available.getFirst());
        assertEquals(first.next(), available.getLast());
        ThinTimeBinGroup closed = context.getThinTimeBinGroup(first);
        assertTrue(closed.isClosed());
        assertEquals(1, closed.getKeyCount());
        assertEquals("2", closed.getThinTimeBin("10.0.0.1").getField("int0"));
        // With closedOnly true, the open 10:01 is skipped and 10:00 is returned.
        assertEquals(first, context.getLatestThinTimeBinGroup(minute, true).getTimeSelection());

        // A message at 11:00:30 opens a new minute, which closes the log's last one and its hour.
        LogMsgBase message = LogMsgFactory.createContentRequestMessage(
            "news", "42", "u1", 0, "http://r/", "C/1.0", "10.0.0.9", "/news/42", null);
        // 1577876430000 is 3,630,000 ms after 1577872800000, which is 10:00.
        message.setTime(1577876430000L);
        assertTrue(support.enqueueMessage(message));
        waitFor(latest, "10.0.0.9", "1");
        ThinTimeBinGroup summary = waitFor(() -> context.getThinTimeBinGroup(hour.createSelection(1577872800000L)),
            "10.0.0.2", "1");
        assertEquals("2", summary.getThinTimeBin("10.0.0.1").getField("int0"));
        assertTrue(summary.isClosed());
        support.ping();

        try
        {
            // The servlet's error text reaches the client as the exception's message.
            support.getAvailableTimeBinGroups("nope", minute);
            fail("unknown analyzer answered");
        }
        catch (Exception e)
        {
            assertEquals("analyzer not found or no resolution", e.getMessage());
        }
        // A hand-built request, written with the client's own writeParams, that carries only op
        // and analyzer.
        Hashtable params = new Hashtable();
        params.put("op", "gettimebingroup");
        params.put("analyzer", "pages");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // setDoOutput(true) is needed before getOutputStream can send a request body.
        connection.setDoOutput(true);
        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
        ThinRemoteSupportSocketImpl.writeParams(dos, params);
        dos.close();
        DataInputStream dis = new DataInputStream(connection.getInputStream());
        // The reply is an int 1, an int -1 and the UTF text "missing param"; the read of -1 after
        // them shows that nothing follows.
        assertEquals(1, dis.readInt());
        assertEquals(-1, dis.readInt());
        assertEquals("missing param", dis.readUTF());
        assertEquals(-1, dis.read());
        dis.close();
    }
}
