package com.zenvenix.util;

/**
 * Marks a collection whose contains() is fast (hashed or indexed), so that the query evaluator
 * may probe it rather than scan it.
 */
public interface FastContains {
}
