package com.dorvavia.statistics;

import java.util.Comparator;

/** 
 * Compares Strings.
 * If keys are no strings, they are all compared according to their
 * <tt>toString()</tt> values.
 *
 */
public class StringComparator
	implements Comparator
{
    public boolean ascending;
    
    public StringComparator (boolean ascending)
    {
        this.ascending = ascending;
    }
	
	public int compare (Object a, Object b)
	{
	    // Arguments must be non-null. The comparison is textual, so 10 sorts before 9.
	    String sA = a.toString();
	    String sB = b.toString();
	    
	    int d = sA.compareTo (sB);
	    
	    if (ascending)
	    {
		    return d;
	    }
	    else
	    {
	        return -d;
	    }
	}
}
