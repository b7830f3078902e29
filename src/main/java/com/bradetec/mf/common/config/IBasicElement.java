package com.bradetec.mf.common.config;

/**
 * What elements and delta elements have in common: an identity and a deleted flag.
 */
public interface IBasicElement
{
    public IElementIdentity getIdentity();

    /**
     * A deleted element is still represented, carrying this flag with its identity.
     */
    public boolean isDeleted();
}
