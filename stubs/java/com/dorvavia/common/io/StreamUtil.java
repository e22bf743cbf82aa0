/*
 * A small working replacement, written for this project, for the maker's library class
 * com.dorvavia.common.io.StreamUtil, which is not available. Only the members called here.
 */
package com.dorvavia.common.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class StreamUtil
{
    /**
     * Closes a stream, doing nothing for null and ignoring an IOException, so that it can be
     * called from a finally block.
     */
    public static void close(Closeable stream)
    {
        if (stream == null)
            return;
        try
        {
            stream.close();
        }
        catch (IOException ignore)
        {
        }
    }
}
