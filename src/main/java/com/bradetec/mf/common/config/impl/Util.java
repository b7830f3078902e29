package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.Reference;

import java.io.InvalidClassException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helpers of the element model: value checks, deltas between two values and size estimates.
 */
final class Util
{
    private Util()
    {
    }

    /**
     * The delta that turns thisValue into thatValue; null when they are equal. Two attribute sets
     * of the same type give a DeltaAttributeSet, two equal-length lists with equal items give null;
     * otherwise the new value itself replaces the old one.
     */
    static Object createDelta(Object thisValue, AttributeSetType thisType, Object thatValue, AttributeSetType thatType)
    {
        if (thisValue == null && thatValue == null)
            return null;
        if (thisValue == null || thatValue == null)
            return thatValue;
        if (thisValue instanceof AttributeSet && thatValue instanceof AttributeSet)
            return ((AttributeSet) thisValue).createDelta(thisType, (AttributeSet) thatValue, thatType);
        if (thisValue instanceof AttributeList && thatValue instanceof AttributeList)
            return ((AttributeList) thisValue).createDelta((AttributeList) thatValue);
        // Also reached for mismatched kinds, e.g. a set against a list, or an Integer against a
        // Long; these are never equal, so the new value is returned.
        if (atomicAndEqual(thisValue, thatValue))
            return null;
        return thatValue;
    }

    /**
     * True when both are simple values of the same class and equal (byte arrays by content).
     */
    static boolean atomicAndEqual(Object a, Object b)
    {
        if (a == null || b == null)
            return false;
        if (!validSimpleValue(a) || !validSimpleValue(b))
            return false;
        // The same number in different classes counts as a change: Integer 5 and Long 5 are not
        // equal.
        if (a.getClass() != b.getClass())
            return false;
        // Arrays compare by identity with equals, so byte values need Arrays.equals.
        if (a instanceof byte[])
            return Arrays.equals((byte[]) a, (byte[]) b);
        return a.equals(b);
    }

    /**
     * The simple attribute values: String, Integer, Long, BigDecimal, byte[], Boolean, Date and
     * Reference.
     */
    static boolean validSimpleValue(Object value)
    {
        return value instanceof String
            || value instanceof Integer
            || value instanceof Long
            || value instanceof BigDecimal
            || value instanceof byte[]
            || value instanceof Boolean
            || value instanceof Date
            || value instanceof Reference;
    }

    /**
     * Always throws, but it is declared void, so callers still need their own throw or return
     * after the call to satisfy the compiler.
     */
    static void throwSerialVersionMismatch(int found, int expected) throws InvalidClassException
    {
        throw new InvalidClassException("Serialization version mismatch. Serialized object version: " + found
                                        + " class version: " + expected);
    }

    static int estimateSize(String s)
    {
        // E.g. "abc" gives 40 + 2 * 3 = 46; null counts as a 4-byte reference.
        return s == null ? 4 : 40 + 2 * s.length();
    }

    static int estimateSize(Object value)
    {
        if (value == null)
            return 4;
        if (value instanceof String)
            return estimateSize((String) value);
        if (value instanceof byte[])
            return 16 + ((byte[]) value).length;
        if (value instanceof AttributeSet)
            return ((AttributeSet) value).estimateSize();
        if (value instanceof AttributeList)
            return ((AttributeList) value).estimateSize();
        if (value instanceof DeltaAttributeSet)
            return ((DeltaAttributeSet) value).estimateSize();
        if (value instanceof Reference)
            return 16 + estimateSize(((Reference) value).getElementName());
        // Any other value, e.g. an Integer, Long, BigDecimal, Boolean or Date, counts as 24.
        return 24;
    }

    static int estimateHashMapSize(HashMap map)
    {
        // 48 for the map plus 32 per entry, then the keys and values; e.g. key "ab" with an
        // Integer value gives 48 + 32 + 44 + 24 = 148.
        int estimate = 48 + 32 * map.size();
        Iterator entries = map.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry) entries.next();
            estimate += estimateSize(entry.getKey()) + estimateSize(entry.getValue());
        }
        return estimate;
    }

    static int estimateArrayListSize(ArrayList list)
    {
        // 24 for the list plus 4 per slot; e.g. two nulls give 24 + 8 + 4 + 4 = 40.
        int estimate = 24 + 4 * list.size();
        for (int i = 0; i < list.size(); i++)
            estimate += estimateSize(list.get(i));
        return estimate;
    }
}
