package com.dorvavia.statistics;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Backed by an array of KeyedTimeBins and an arbitrary comparator, this comparator
 * serves as a utility to sort keys based on their KeyedTimeBin counterparts. 
 * <p>
 * The array may be empty (but checking for whether both keys happened to be null 
 * is not done either).
 * <p>
 * A key that is not matched in the array is considered smaller than a matched one; two
 * unmatched keys are equal.
 *
 */
public class KeyedTimeBinArrayBackedComparator
    implements Comparator
{
    /** The array. */
    KeyedTimeBin[] arr;
    /** The comparator to use when sorting the <tt>arr</tt>ay. */
    Comparator comparator;
    
    /** 
     * Creates a KeyedTimeBinComparator backed by the specified array of
     * KeyedTimeBins and the specified TimeBin Comparator to sort them with.
     */
    public KeyedTimeBinArrayBackedComparator (KeyedTimeBin[] arr, Comparator comparator)
    {
        this.arr = arr;
        this.comparator = comparator;
    }
    
    /** Compare the two keys by looking up their KeyedTimeBins from <tt>arr</tt>!*/
    public int compare (Object a, Object b)
    {
        // Needs arr sorted by comparator, and comparator must accept the passed keys as well as
        // the array elements. A negative result means not found.
        int ia = Arrays.binarySearch (arr, a, comparator);
        int ib = Arrays.binarySearch (arr, b, comparator);
        
        // An unmatched key sorts first; two unmatched keys are equal.
        if (ia < 0)
        {
            return ib < 0 ? 0 : -1;
        }
        
        if (ib < 0)
        {
            return 1;
        }
        
        // Both indexes are non-negative, so the subtraction cannot overflow.
        return ia - ib;
    }
}
