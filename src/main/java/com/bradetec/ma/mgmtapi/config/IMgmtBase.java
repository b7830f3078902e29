package com.bradetec.ma.mgmtapi.config;

import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

import java.math.BigDecimal;

/**
 * A management object over configuration: a whole configuration (IMgmtBeanBase) or a map, list
 * or structure inside one (IMgmtSubBeanBase). Attribute names are relative to the object.
 */
public interface IMgmtBase
{
    public MgmtBeanFactory getMgmtBeanFactory();

    /** The configuration that holds this object (null for a new value not yet added to one). */
    public IConfigBean getConfigBean();

    /** The name of the configuration that holds this object, or null. */
    public String getConfigBeanName();

    /** The map behind this object, or null when it is not a map. */
    public IAttributeMap getAttributeMap();

    /** The list behind this object, or null when it is not a list. */
    public IAttributeList getAttributeList();

    /** The path of this object inside its configuration (null for the configuration itself). */
    public IConfigPath getConfigPath();

    /** The path of the named attribute of this object inside its configuration. */
    public IConfigPath getConfigPath(String name);

    public IMgmtBase getParent();

    public Object getAttribute(String name) throws MgmtException;

    /**
     * A null value removes the attribute.
     */
    public void setAttribute(String name, Object value) throws MgmtException;

    /**
     * Stores the config bean, list or map behind the management object, not the object itself.
     */
    public void setAttribute(String name, IMgmtBase value) throws MgmtException;

    public void removeAttribute(String name) throws MgmtException;

    public String getStringAttribute(String name) throws MgmtException;

    public void setStringAttribute(String name, String value) throws MgmtException;

    /**
     * The typed getters raise AttributeNotFoundException when the attribute is unset or holds
     * another type. No value is converted.
     */
    public boolean getBooleanAttribute(String name) throws MgmtException;

    public void setBooleanAttribute(String name, boolean value) throws MgmtException;

    public int getIntegerAttribute(String name) throws MgmtException;

    public void setIntegerAttribute(String name, int value) throws MgmtException;

    public long getLongAttribute(String name) throws MgmtException;

    public void setLongAttribute(String name, long value) throws MgmtException;

    public byte[] getByteArrayAttribute(String name) throws MgmtException;

    public void setByteArrayAttribute(String name, byte[] value) throws MgmtException;

    public BigDecimal getBigDecimalAttribute(String name) throws MgmtException;

    public void setBigDecimalAttribute(String name, BigDecimal value) throws MgmtException;

    public IMgmtBeanBase getReferenceAttribute(String name) throws MgmtException;

    public void setReferenceAttribute(String name, IMgmtBeanBase value) throws MgmtException;

    public IMgmtAttributeMetaData getAttributeMetaData(String name) throws MgmtException;

    /**
     * A new GUID on each call, independent of this object's contents.
     */
    public String createUniqueName();
}
