package com.dorvavia.statistics.time;

import java.util.Iterator;

/**
 * An Iterator over time selections that also gives them typed.
 */
public interface TimeSelectionIterator extends Iterator
{
    /**
     * Gives the next selection, as next() does.
     *
     * @throws java.util.NoSuchElementException when there is none
     */
    public TimeSelection nextTimeSelection();
}
