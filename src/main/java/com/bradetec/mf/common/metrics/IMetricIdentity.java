package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * The name of a metric: an ordered list of name components, e.g. {"system","memory","CurrentUsage"}.
 * An instance metric has one more component (the instance name) than its node.
 */
public interface IMetricIdentity extends Serializable
{
    /**
     * Shared zero-length array for toArray calls and empty results; an empty array has no elements
     * to change, so one instance serves every caller.
     */
    public static final IMetricIdentity[] EMPTY_METRIC_IDENTITY_ARRAY = new IMetricIdentity[0];

    /** The components of the name. */
    public String[] getNameComponents();

    /** The components joined by '.'. */
    public String getName();

    /** The components joined by '.', with '.' and '%' inside a component escaped by '%'. */
    public String getAbsoluteName();

    /**
     * True when this identity starts with the given one; a last component of the given identity
     * that holds '*' matches as a wildcard.
     */
    public boolean isInstanceOf(IMetricIdentity id);
}
