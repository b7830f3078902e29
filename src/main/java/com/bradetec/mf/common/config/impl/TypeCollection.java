package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.IAttributeSetType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The attribute set types defined on one attribute set or list, by name.
 */
final class TypeCollection implements Serializable
{
    private static final long serialVersionUID = 0L;

    private HashMap m_types = new HashMap();
    private boolean m_readOnly;

    IAttributeSetType createAttributeSetType(String typeName) throws AttributeSetTypeException
    {
        // Names are unique; a second type of one name is refused, not replaced.
        if (m_types.containsKey(typeName))
            throw new AttributeSetTypeException("Type " + typeName + " already exists.");
        AttributeSetType type = new AttributeSetType(typeName);
        // A new type takes on the collection's current read-only state.
        type.setReadOnly(m_readOnly);
        m_types.put(typeName, type);
        return type;
    }

    IAttributeSetType deleteAttributeSetType(String typeName) throws AttributeSetTypeException
    {
        AttributeSetType type = (AttributeSetType) m_types.remove(typeName);
        if (type == null)
            throw new AttributeSetTypeException("Type " + typeName + " does not exist.");
        return type;
    }

    IAttributeSetType getAttributeSetType(String typeName)
    {
        return (IAttributeSetType) m_types.get(typeName);
    }

    String[] getAllTypeNames()
    {
        return (String[]) m_types.keySet().toArray(new String[m_types.size()]);
    }

    /**
     * Checks that type is the type of that name in this collection.
     */
    void verifyType(AttributeSetType type, String ownerName) throws AttributeSetTypeException
    {
        // Compared by identity: a type of the same name from another collection is refused.
        if (m_types.get(type.getName()) != type)
            throw new AttributeSetTypeException("Type " + type.getName() + " is not defined in " + ownerName + ".");
    }

    /**
     * Binds a typed set to this collection's type of the same name; the set is returned unchanged
     * when this collection lacks the type.
     */
    IDictionary cloneInstance(TypedAttSet set)
    {
        AttributeSetType localType = (AttributeSetType) m_types.get(set.getType().getName());
        // The set is returned as is both when this collection lacks the type and when the set is
        // already bound to this collection's type.
        if (localType == null || localType == set.getType())
            return set;
        return set.cloneFor(localType);
    }

    void setReadOnly(boolean readOnly)
    {
        // Kept so types created later get the same flag.
        m_readOnly = readOnly;
        Iterator types = m_types.values().iterator();
        while (types.hasNext())
            ((AttributeSetType) types.next()).setReadOnly(readOnly);
    }

    boolean typesEqual(TypeCollection other)
    {
        return other != null && m_types.equals(other.m_types);
    }

    int estimateSize()
    {
        int estimate = 32;
        Iterator types = m_types.values().iterator();
        while (types.hasNext())
            estimate += ((AttributeSetType) types.next()).estimateSize();
        return estimate;
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof TypeCollection) && typesEqual((TypeCollection) obj);
    }

    @Override
    public int hashCode()
    {
        // Only the names are hashed; equal type maps always have equal key sets, so this agrees
        // with equals.
        return m_types.keySet().hashCode();
    }
}
