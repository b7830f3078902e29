package com.zenvenix.util;

import java.util.NoSuchElementException;

/**
 * The iterator of an empty collection or index; one shared instance serves all.
 */
final class EmptyIterator implements IndexIterator {
    /**
     * The iterator has no state, so one instance can be shared.
     */
    static final EmptyIterator theEmptyIterator = new EmptyIterator();

    private EmptyIterator() {
    }

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new NoSuchElementException();
    }

    public void remove() {
        // No element was ever returned by next(), so there is nothing to remove.
        throw new IllegalStateException();
    }

    public boolean hasMoreElements() {
        return false;
    }

    public Object nextElement() {
        throw new NoSuchElementException();
    }

    /**
     * Unlike compareKey and advance, currentKey returns null rather than throwing.
     */
    public Object currentKey() {
        return null;
    }

    public int compareKey(Object key) {
        throw new NoSuchElementException();
    }

    public CharIterator currentStringKeyCharIterator() {
        return null;
    }

    public Object currentValue() {
        return null;
    }

    public void advance() {
        throw new NoSuchElementException();
    }

    public boolean advanceToSubstringMatch(String pattern, boolean ignoreCase) {
        // With no elements, no element can match.
        return false;
    }
}
