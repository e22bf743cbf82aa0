package com.dorvavia.statistics.thinclient;

import com.dorvavia.statistics.thinclient.impl.ThinManagerImpl;
import com.dorvavia.statistics.thinclient.impl.ThinRemoteSupportSocketImpl;

import java.util.Calendar;

/**
 * Creates thin managers that reach a statistics server over HTTP, through
 * the servlet that serves thin clients (for example
 * <tt>http://localhost:8080/thinclient</tt>).
 */
public class ThinManagerHTTPFactory
{
    /**
     * Creates a {@link ThinManagerImpl} over a
     * {@link ThinRemoteSupportSocketImpl} of the URL. Nothing is sent until
     * the manager is first asked.
     *
     * @param url the URL of the thin client servlet
     * @param remoteGroupAllowedOldness ms an open group is served from the
     *        cache before it is fetched again
     * @param defaultMaxGroups how many groups each analyzer context caches
     * @param calendar the calendar of time selections, or null for the default
     */
    public static ThinManager createThinManager(String url, long remoteGroupAllowedOldness, int defaultMaxGroups,
        Calendar calendar)
    {
        return new ThinManagerImpl(new ThinRemoteSupportSocketImpl(url), remoteGroupAllowedOldness,
            defaultMaxGroups, calendar);
    }
}
