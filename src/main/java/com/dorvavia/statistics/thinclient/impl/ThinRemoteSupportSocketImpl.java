package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.thinclient.ThinAnalyzerContext;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Reaches the thin client servlet of a statistics server with one HTTP POST
 * per call. The request body is the params as {@link #writeParams} writes
 * them, whose "op" names the operation (see ThinClientServerImpl), followed
 * for "enqueuemessage" by the message's class name (utf) and the message as
 * {@link LogMsg#write} writes it. The reply is 1:int, then 1:int and the data
 * on success, 0:int when there is no data (the call gives null), or -1:int and
 * a message:utf (the call throws an Exception with that message).
 */
public class ThinRemoteSupportSocketImpl implements ThinRemoteSupport
{
    protected String url;

    /**
     * @param url the URL of the thin client servlet, for example
     *        <tt>http://localhost:8080/thinclient</tt>
     */
    public ThinRemoteSupportSocketImpl(String url)
    {
        this.url = url;
    }

    /**
     * Writes params: count:int, then each key and value as utf.
     *
     * @param params String values by String key
     */
    public static void writeParams(DataOutputStream dos, Map params) throws IOException
    {
        dos.writeInt(params.size());
        for (Iterator i = params.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            dos.writeUTF((String) entry.getKey());
            dos.writeUTF((String) entry.getValue());
        }
    }

    /**
     * Reads the params that {@link #writeParams} wrote.
     *
     * @return String values by String key
     */
    public static Hashtable readParams(DataInputStream dis) throws IOException
    {
        int count = dis.readInt();
        if (count < 0)
        {
            throw new IOException("Negative param count " + count);
        }
        Hashtable params = new Hashtable();
        for (int i = 0; i < count; i++)
        {
            String key = dis.readUTF();
            params.put(key, dis.readUTF());
        }
        return params;
    }

    /**
     * Creates a context of this support; the manager has checked the name.
     */
    public ThinAnalyzerContext getThinAnalyzerContext(ThinManager thinManager, String analyzerName, int maxGroups)
    {
        return new ThinAnalyzerContextImpl((ThinManagerImpl) thinManager, analyzerName, maxGroups);
    }

    /** op listanalyzers; reply count:int, then each name as utf. */
    public String[] listAnalyzers() throws Exception
    {
        DataInputStream dis = call(createParams("listanalyzers"), null);
        String[] names = new String[dis.readInt()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = dis.readUTF();
        }
        return names;
    }

    /**
     * op available, analyzer, timeres (the resolution name); reply the
     * selections as TimeMultiSelection.write writes them.
     */
    public TimeMultiSelection getAvailableTimeBinGroups(String analyzerName, TimeResolution timeResolution)
        throws Exception
    {
        Hashtable params = createParams("available");
        params.put("analyzer", analyzerName);
        params.put("timeres", timeResolution.getResolutionName());
        DataInputStream dis = call(params, null);
        return dis == null ? null : TimeMultiSelection.create(dis, timeResolution.getCalendar());
    }

    /**
     * op getlatestselection, analyzer, timeres, closedonly ("true" or
     * "false"); reply the selection as TimeSelection.write writes it.
     */
    public TimeSelection getLatestNonEmptyTimeSelection(ThinManager thinManager, String analyzerName,
        TimeResolution timeResolution, boolean closedOnly) throws Exception
    {
        Hashtable params = createParams("getlatestselection");
        params.put("analyzer", analyzerName);
        params.put("timeres", timeResolution.getResolutionName());
        params.put("closedonly", String.valueOf(closedOnly));
        DataInputStream dis = call(params, null);
        return dis == null ? null : TimeSelection.create(dis, timeResolution.getCalendar());
    }

    /**
     * op gettimebingroup, analyzer, timesel (the selection's text form), and
     * the keys as k0, k1, ... (none for all keys); reply the selection, closed
     * (1 or 0):int, create time:long, key count:int, then each key:utf with
     * its field count:int and each field name and value as utf.
     */
    public ThinTimeBinGroup getThinTimeBinGroup(ThinAnalyzerContext context, String[] keyList,
        TimeSelection selection) throws Exception
    {
        Hashtable params = createParams("gettimebingroup");
        params.put("analyzer", context.getName());
        params.put("timesel", selection.toString());
        if (keyList != null)
        {
            for (int i = 0; i < keyList.length; i++)
            {
                params.put("k" + i, keyList[i]);
            }
        }
        DataInputStream dis = call(params, null);
        if (dis == null)
        {
            return null;
        }
        Calendar calendar = selection.getTimeResolution().getCalendar();
        TimeSelection replySelection = TimeSelection.create(dis, calendar);
        boolean closed = dis.readInt() == 1;
        long createTime = dis.readLong();
        ThinAnalyzerContextImpl owner = null;
        if (context instanceof ThinAnalyzerContextImpl)
        {
            owner = (ThinAnalyzerContextImpl) context;
        }
        ThinTimeBinGroupImpl group = new ThinTimeBinGroupImpl(owner, replySelection, closed, createTime);
        int keyCount = dis.readInt();
        for (int i = 0; i < keyCount; i++)
        {
            String key = dis.readUTF();
            ThinTimeBinImpl bin = new ThinTimeBinImpl();
            int fieldCount = dis.readInt();
            for (int j = 0; j < fieldCount; j++)
            {
                String fieldName = dis.readUTF();
                bin.setField(fieldName, dis.readUTF());
            }
            group.setThinTimeBin(key, bin);
        }
        return group;
    }

    /**
     * op enqueuemessage, then the message; reply the server's result as a
     * boolean.
     */
    public boolean enqueueMessage(LogMsg message) throws Exception
    {
        DataInputStream dis = call(createParams("enqueuemessage"), message);
        return dis != null && dis.readBoolean();
    }

    /** op ping; throws when the server does not answer. */
    public void ping() throws Exception
    {
        call(createParams("ping"), null);
    }

    protected Hashtable createParams(String operation)
    {
        Hashtable params = new Hashtable();
        params.put("op", operation);
        return params;
    }

    /**
     * Posts the params, and the message when not null, and reads the whole
     * reply.
     *
     * @return the reply positioned after its success status, or null for the
     *         no data status
     * @throws Exception with the server's message for the error status
     * @throws IOException when the HTTP status is not 200 or the reply is not
     *         one of the protocol
     */
    protected DataInputStream call(Hashtable params, LogMsg message) throws Exception
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(body);
        writeParams(dos, params);
        if (message != null)
        {
            dos.writeUTF(message.getClass().getName());
            message.write(dos);
        }
        dos.flush();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setFixedLengthStreamingMode(body.size());
        OutputStream out = connection.getOutputStream();
        try
        {
            body.writeTo(out);
        }
        finally
        {
            out.close();
        }
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
        {
            String reason = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + reason + " from " + url);
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                reply.write(buffer, 0, n);
            }
        }
        finally
        {
            in.close();
        }

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(reply.toByteArray()));
        int start = dis.readInt();
        if (start != 1)
        {
            throw new IOException("Not a thin client reply from " + url + ": starts with " + start);
        }
        int status = dis.readInt();
        if (status == 1)
        {
            return dis;
        }
        if (status == 0)
        {
            return null;
        }
        if (status == -1)
        {
            throw new Exception(dis.readUTF());
        }
        throw new IOException("Unknown reply status " + status + " from " + url);
    }
}
