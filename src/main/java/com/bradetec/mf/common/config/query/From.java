package com.bradetec.mf.common.config.query;

import java.io.Serializable;

/**
 * The FROM clause of a query: where the candidate elements come from.
 */
public abstract class From implements Serializable
{
    /**
     * Subclasses name the kind of source; this class holds nothing itself.
     */
    private static final long serialVersionUID = 0L;
}
