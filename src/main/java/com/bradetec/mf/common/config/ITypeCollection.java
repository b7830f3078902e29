package com.bradetec.mf.common.config;

/**
 * A holder of attribute set types (attribute sets and lists).
 */
public interface ITypeCollection
{
    public IAttributeSetType createAttributeSetType(String typeName)
        throws AttributeSetTypeException, ReadOnlyException, ConfigException;

    public IAttributeSetType deleteAttributeSetType(String typeName)
        throws AttributeSetTypeException, ReadOnlyException, ConfigException;

    /**
     * The type named typeName.
     */
    public IAttributeSetType getAttributeSetType(String typeName);

    public String[] getAllTypeNames();

    /**
     * True when both collections hold the same types.
     */
    public boolean typesEqual(ITypeCollection c);
}
