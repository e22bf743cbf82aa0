package com.dorvavia.statistics.time;

/**
 * The selections from a first one to a last one, both included.
 */
public class TimeInterval
{
    private final TimeSelection first;
    private final TimeSelection last;

    public TimeInterval(TimeSelection first, TimeSelection last)
    {
        this.first = first;
        this.last = last;
    }

    public TimeSelection getFirst()
    {
        return first;
    }

    public TimeSelection getLast()
    {
        return last;
    }
}
