package com.bradetec.mf.common.config;

/**
 * Type of a typed attribute set: the attribute names such a set may hold.
 */
public interface IAttributeSetType
{
    public String getName();

    /**
     * Adds to the names a set of this type may hold. It throws ReadOnlyException when the type
     * cannot be changed.
     */
    public void addAttributeName(String attributeName) throws ReadOnlyException, ConfigException;

    public String[] getAttributeNames();
}
