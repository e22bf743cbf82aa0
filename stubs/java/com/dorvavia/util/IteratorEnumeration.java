/*
 * A small working replacement, written for this project, for the maker's library class
 * com.dorvavia.util.IteratorEnumeration, which is not available. Only the members called here.
 */
package com.dorvavia.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over an Iterator.
 */
public class IteratorEnumeration
    implements Enumeration
{
    private final Iterator iterator;

    public IteratorEnumeration(Iterator iterator)
    {
        this.iterator = iterator;
    }

    public boolean hasMoreElements()
    {
        return iterator.hasNext();
    }

    public Object nextElement()
    {
        return iterator.next();
    }
}
