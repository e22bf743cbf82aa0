package com.dorvavia.statistics.time;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * A set of time selections, kept in their natural order, oldest first. Every method locks the
 * multi-selection itself, so a caller may hold that lock across several calls.
 * <p>
 * Binary form, as write gives it and create reads it: int count, then each selection in the
 * binary form of TimeSelection.
 */
public class TimeMultiSelection implements Serializable
{
    static final long serialVersionUID = 2837964815374590232L;

    private final TreeSet selections = new TreeSet();

    /**
     * Adds the selection, unless an equal one is held.
     */
    public synchronized void union(TimeSelection selection)
    {
        selections.add(selection);
    }

    /**
     * Adds every unit from the interval's first selection to its last one, both included, at
     * the resolution of the first. Nothing is added when the last starts before the first.
     */
    public synchronized void union(TimeInterval interval)
    {
        TimeSelection selection = interval.getFirst();
        long lastStart = interval.getLast().getStartTime();
        while (selection.getStartTime() <= lastStart) {
            selections.add(selection);
            TimeSelection next = selection.next();
            if (next.getStartTime() <= selection.getStartTime()) {
                // FOREVER has no later unit.
                break;
            }
            selection = next;
        }
    }

    public synchronized void remove(TimeSelection selection)
    {
        selections.remove(selection);
    }

    public synchronized boolean contains(TimeSelection selection)
    {
        return selections.contains(selection);
    }

    /**
     * Gives the held selection equal to the given one, or null when none is held.
     */
    public synchronized TimeSelection findInterval(TimeSelection selection)
    {
        TimeSelection held = (TimeSelection) selections.ceiling(selection);
        return selection.equals(held) ? held : null;
    }

    /**
     * Gives the oldest selection, or null when empty.
     */
    public synchronized TimeSelection getFirst()
    {
        return selections.isEmpty() ? null : (TimeSelection) selections.first();
    }

    /**
     * Gives the newest selection, or null when empty.
     */
    public synchronized TimeSelection getLast()
    {
        return selections.isEmpty() ? null : (TimeSelection) selections.last();
    }

    /**
     * Gives the newest selection that comes strictly before the cutoff, or null when there is
     * none.
     *
     * @param cutoff the cutoff, or null for the newest selection of all
     */
    public synchronized TimeSelection getPrevious(TimeSelection cutoff)
    {
        if (cutoff == null) {
            return getLast();
        }
        return (TimeSelection) selections.lower(cutoff);
    }

    /**
     * Gives the selections held now, oldest first. Later changes do not show in the iterator.
     */
    public synchronized TimeSelectionIterator timeSelectionIterator()
    {
        final Iterator snapshot = new ArrayList(selections).iterator();
        return new TimeSelectionIterator()
        {
            public boolean hasNext()
            {
                return snapshot.hasNext();
            }

            public Object next()
            {
                return snapshot.next();
            }

            public TimeSelection nextTimeSelection()
            {
                return (TimeSelection) snapshot.next();
            }
        };
    }

    /**
     * Writes the binary form: int count, then each selection, oldest first.
     */
    public synchronized void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(selections.size());
        for (Iterator i = selections.iterator(); i.hasNext();) {
            ((TimeSelection) i.next()).write(dos);
        }
    }

    /**
     * Reads the binary form that write gives.
     *
     * @param calendar the calendar of the selections' resolutions, or null for the default
     */
    public static TimeMultiSelection create(DataInputStream dis, Calendar calendar)
        throws IOException
    {
        int count = dis.readInt();
        if (count < 0) {
            throw new IOException("Negative time selection count " + count);
        }
        TimeMultiSelection multiSelection = new TimeMultiSelection();
        for (int i = 0; i < count; i++) {
            multiSelection.union(TimeSelection.create(dis, calendar));
        }
        return multiSelection;
    }

    /**
     * Gives the text forms of the selections, oldest first, as in [DAY_8_-1_20050105_0000_C].
     */
    public synchronized String toString()
    {
        return selections.toString();
    }
}
