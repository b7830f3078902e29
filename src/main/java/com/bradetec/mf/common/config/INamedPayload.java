package com.bradetec.mf.common.config;

/**
 * A name with the object stored under it.
 */
public interface INamedPayload
{
    public String getName();

    /**
     * The object stored under getName.
     */
    public Object getPayload();
}
