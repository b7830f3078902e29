package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.query.AttributeName;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * A named collection of attributes. Values are simple values (String, Integer, Long, BigDecimal,
 * byte[], Boolean, Date, Reference), nested attribute sets or attribute lists.
 */
public interface IAttributeSet extends ITypeCollection
{
    /**
     * The type name of a typed set; null for an untyped one.
     */
    public String getTypeName();

    /**
     * Takes a single name. Use the AttributeName overload for names below nested sets.
     */
    public Object getAttribute(String attributeName);

    /**
     * The value at a compound name below this set; null when any level is missing.
     */
    public Object getAttribute(AttributeName attributeName);

    /**
     * A new map of every attribute name to its value.
     */
    public HashMap getAttributes();

    /**
     * Tells, for instance, whether the value comes from the template.
     */
    public IAttributeMetaData getAttributeMetaData(String attributeName);

    /**
     * Names of the attributes that the subclassing of this element deleted from its template.
     */
    public String[] getDeletedAttributesInThisSubclassed();

    /**
     * AttributeSetTypeException means the name or value does not fit the set's type.
     * ConfigException covers failures such as an invalid attribute name.
     */
    public void setObjectAttribute(String attributeName, Object value)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    public void setIntegerAttribute(String attributeName, Integer value)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    public void setLongAttribute(String attributeName, Long value)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    public void setStringAttribute(String attributeName, String value)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    public void setDecimalAttribute(String attributeName, BigDecimal value)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    public void setBytesAttribute(String attributeName, byte[] value)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    public void setBooleanAttribute(String attributeName, Boolean value)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    public void setDateAttribute(String attributeName, Date value)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    public void setReferenceAttribute(String attributeName, Reference value)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    /**
     * Returns the new nested set for the caller to fill in.
     */
    public IAttributeSet createAttributeSet(String attributeName)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    /**
     * The new set holds only the attribute names its type allows.
     */
    public IAttributeSet createAttributeSet(String attributeName, IAttributeSetType type)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    public IAttributeList createAttributeList(String attributeName)
        throws ReadOnlyException, AttributeSetTypeException, ConfigException;

    /**
     * Removes the attribute and returns its old value.
     */
    public Object deleteAttribute(String attributeName) throws ReadOnlyException, ConfigException;

    /**
     * Registers a handler for changes of this set; context is the component's change registration.
     */
    public void registerAttributeChangeHandler(Object context, IAttributeChangeHandler handler);

    /**
     * Pass the same context that was used to register.
     */
    public void unregisterAttributeChangeHandler(Object context);

    /**
     * Registers a handler for changes of one attribute of this set.
     */
    public void registerAttributeChangeHandler(Object context, String attributeName, IAttributeChangeHandler handler);

    /**
     * Pass the same context and attribute name that were used to register.
     */
    public void unregisterAttributeChangeHandler(Object context, String attributeName);

    /**
     * Remembers that an attribute was deleted, for the merge utility.
     */
    public void mergeUtilHint_markAttributeDeleted(String attName);

    /**
     * The names recorded with mergeUtilHint_markAttributeDeleted.
     */
    public String[] mergeUtilHint_getAttributesMarkedDeleted();
}
