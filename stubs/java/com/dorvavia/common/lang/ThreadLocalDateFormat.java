/*
 * A small working replacement, written for this project, for the maker's library class
 * com.dorvavia.common.lang.ThreadLocalDateFormat, which is not available. Only the members
 * called here.
 */
package com.dorvavia.common.lang;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date format that can be shared between threads: each thread formats with its own
 * SimpleDateFormat of the pattern, made in the default locale and time zone on first use.
 */
public class ThreadLocalDateFormat
{
    private final String pattern;

    private final ThreadLocal formats = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new SimpleDateFormat(pattern);
        }
    };

    /**
     * @param pattern a SimpleDateFormat pattern, e.g. "yyyy-MM-dd HH:mm"
     */
    public ThreadLocalDateFormat(String pattern)
    {
        this.pattern = pattern;
    }

    /** Formats the date with this thread's format. */
    public String format(Date date)
    {
        return ((SimpleDateFormat)formats.get()).format(date);
    }
}
