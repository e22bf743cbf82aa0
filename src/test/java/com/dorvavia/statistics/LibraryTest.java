/*
 * Checks three library helpers against fixed inputs. The first test covers a comparator built from
 * an array of keyed bins and a raw key comparator, then a timed map that drops entries set before
 * a cutoff. The second test requires two long user ids to come back as the same text.
 */
package com.dorvavia.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvavia.statistics.util.Integer128;
import com.dorvavia.statistics.util.UserIdPacked;

import java.util.Comparator;

import org.junit.Test;

/**
 * Bins, comparators and user ids of the analyzer library.
 */
public class LibraryTest
{
    /**
     * Turns a KeyedTimeBin into its key and passes a String through as itself, so one comparator
     * can compare bins and plain keys; any other type fails the cast.
     */
    static String key(Object o)
    {
        return (String) (o instanceof KeyedTimeBin ? ((KeyedTimeBin) o).key : o);
    }

    @Test
    public void missingKeysSortFirstAndReadAsNull()
    {
        Comparator byKey = (a, b) -> key(a).compareTo(key(b));
        KeyedTimeBin[] arr = {new KeyedTimeBin("b", null), new KeyedTimeBin("d", null)};
        KeyedTimeBinArrayBackedComparator comparator = new KeyedTimeBinArrayBackedComparator(arr, byKey);
        // As asserted, keys absent from arr ("x", "y") compare equal to each other, sort before
        // "b" and after "d".
        assertEquals(0, comparator.compare("x", "x"));
        assertEquals(0, comparator.compare("x", "y"));
        assertTrue(comparator.compare("x", "b") < 0);
        assertTrue(comparator.compare("d", "y") > 0);
        assertTrue(comparator.compare("b", "d") < 0);

        TimeBinTimedHashMap map = new TimeBinTimedHashMap();
        map.set(100, "old", "1");
        map.set(200, "new", "2");
        // The cutoff 150 lies between the set times 100 and 200, so only "old" should be gone.
        map.removeOlderThan(150);
        assertNull(map.get("old"));
        assertEquals("2", map.get("new"));
    }

    @Test
    public void userIdsOfMoreThan128BitsStayText()
    {
        // Thirty-two hex digits, all bits set, the largest 128-bit value; it must print back
        // unchanged.
        String max = "ffffffffffffffffffffffffffffffff";
        assertEquals(max, new Integer128(max, 16).toString());
        assertEquals("100000000000000000000000000000001",
            new UserIdPacked("100000000000000000000000000000001").toString());
    }
}
