package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Attribute storage of a typed set: only the names of its AttributeSetType may be used.
 */
final class TypedAttSet implements IDictionary, Serializable
{
    /**
     * Any nested set or list is shared, not copied, so changing it through one set shows in the
     * clone.
     */
    private static final long serialVersionUID = 0L;

    private AttributeSetType m_type;
    private HashMap m_table = new HashMap();

    TypedAttSet(AttributeSetType type)
    {
        m_type = type;
    }

    AttributeSetType getType()
    {
        return m_type;
    }

    /**
     * A copy of this set's values bound to another (equal) type.
     */
    TypedAttSet cloneFor(AttributeSetType type)
    {
        TypedAttSet clone = new TypedAttSet(type);
        // The values are shared, not copied, so changing a nested set or list through one set also
        // changes it in the clone.
        clone.m_table.putAll(m_table);
        return clone;
    }

    /**
     * Every access fails for a name the type does not have, reads and removals included, rather
     * than returning null.
     */
    private void checkName(String attName) throws AttributeSetTypeException
    {
        if (!m_type.hasAttribute(attName))
            throw new AttributeSetTypeException("'" + attName + "' is not an attribute of type " + m_type.getName() + ".");
    }

    /**
     * Counts only attributes that have a value, not all names of the type.
     */
    public int size()
    {
        return m_table.size();
    }

    /**
     * The names that have a value, in the order of the type.
     */
    public String[] attributes()
    {
        String[] names = m_type.getAttributeNames();
        ArrayList result = new ArrayList(names.length);
        for (int i = 0; i < names.length; i++)
        {
            if (m_table.containsKey(names[i]))
                result.add(names[i]);
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    public Object[] values()
    {
        // Built from attributes(), so values[i] belongs to attributes()[i], in type order.
        String[] names = attributes();
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++)
            values[i] = m_table.get(names[i]);
        return values;
    }

    public Object get(String attName) throws AttributeSetTypeException
    {
        checkName(attName);
        return m_table.get(attName);
    }

    public Object put(String attName, Object value) throws AttributeSetTypeException
    {
        checkName(attName);
        return m_table.put(attName, value);
    }

    public Object remove(String attName) throws AttributeSetTypeException
    {
        checkName(attName);
        return m_table.remove(attName);
    }

    public void delete()
    {
        // nothing to release
    }

    public int estimateSize()
    {
        // A fixed 16 plus the table's estimate; the type is not counted.
        return 16 + Util.estimateHashMapSize(m_table);
    }
}
