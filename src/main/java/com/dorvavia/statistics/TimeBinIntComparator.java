/*
 * Orders TimeBinInt objects by the difference of their get() values, negating that difference when
 * ascending is false so larger values sort first.
 */
package com.dorvavia.statistics;

import java.util.Comparator;

public class TimeBinIntComparator implements Comparator
{
    public boolean ascending;

    public TimeBinIntComparator(boolean ascending)
    {
        this.ascending = ascending;
    }

    public int compare(Object first, Object second)
    {
        TimeBinInt binA = (TimeBinInt)first;
        TimeBinInt binB = (TimeBinInt)second;

        int d = binA.get() - binB.get();

        if(ascending)
            return d;
        else
            return -d;
    }
}
