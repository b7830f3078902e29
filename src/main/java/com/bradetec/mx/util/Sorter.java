package com.bradetec.mx.util;

import java.util.Arrays;
import java.util.List;

/**
 * Sorting of names for display.
 */
public final class Sorter
{
    private Sorter()
    {
    }

    /**
     * The strings in ascending order; the array is sorted in place and returned.
     */
    public static String[] sort(String[] strings)
    {
        // Natural String order is case-sensitive, so uppercase sorts before lowercase. A null
        // element throws NullPointerException.
        Arrays.sort(strings);
        return strings;
    }

    /**
     * The items of the list, as strings (toString), in ascending order; the list is unchanged.
     */
    public static String[] sort(List items)
    {
        String[] strings = new String[items.size()];
        for (int i = 0; i < strings.length; i++)
            strings[i] = String.valueOf(items.get(i));
        return sort(strings);
    }
}
