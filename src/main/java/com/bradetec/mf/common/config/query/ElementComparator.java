package com.bradetec.mf.common.config.query;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders query results.
 */
public interface ElementComparator<T> extends Comparator<T>, Serializable
{
}
