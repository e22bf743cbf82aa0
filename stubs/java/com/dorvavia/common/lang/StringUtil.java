/*
 * A small working replacement, written for this project, for the maker's library class
 * com.dorvavia.common.lang.StringUtil, which is not available. Only the members called here.
 */
package com.dorvavia.common.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class StringUtil
{
    /**
     * Splits a string at every occurrence of a character, without regular expressions and
     * without trimming: "a,,b" gives "a", "" and "b"; a string without the character gives
     * itself alone.
     */
    public static String[] split(String s, char separator)
    {
        List parts = new ArrayList();
        int a = 0;
        int b;
        while ((b = s.indexOf(separator, a)) >= 0)
        {
            parts.add(s.substring(a, b));
            a = b + 1;
        }
        parts.add(s.substring(a));
        return (String[])parts.toArray(new String[0]);
    }
}
