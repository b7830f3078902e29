package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

import java.math.BigDecimal;

/**
 * A structure (map or list) inside a configuration. Built on an existing attribute of its
 * parent, it reads and writes through the parent's configuration at its path; built as new
 * (createIfNecessary), it holds a detached map or list of the type the parent's collection
 * gives to the entry "id", until the parent adds it under a key.
 */
public class MgmtSubBeanBase implements IMgmtSubBeanBase
{
    protected IMgmtBase m_parent;
    protected String m_name;
    /** The configuration holding this structure, or null while it is a new detached value. */
    protected IConfigBean m_bean;
    /** The detached new map or list (one of them), else null. */
    protected IAttributeMap m_map;
    protected IAttributeList m_list;
    /** The path of this structure inside m_bean, or inside the detached value it belongs to. */
    protected IConfigPath m_path;
    /** Root of m_path when the structure lies inside a detached value. */
    private Object m_detachedRoot;

    public MgmtSubBeanBase(IMgmtBase parent, String id, boolean createIfNecessary) throws MgmtException
    {
        m_parent = parent;
        m_name = id;
        if (createIfNecessary)
        {
            // The new value is made by the collection that will hold it: the parent's own map or
            // list, or the config bean for a whole configuration.
            Object collection = (parent instanceof MgmtSubBeanBase)
                ? ((MgmtSubBeanBase) parent).getRealAttribute()
                : parent.getConfigBean();
            try
            {
                // Whether a list or a map is made depends on the subclass, not on id.
                boolean list = this instanceof IMgmtListBase;
                if (collection instanceof IAttributeList)
                {
                    if (list) m_list = ((IAttributeList) collection).createAttributeList(id);
                    else m_map = ((IAttributeList) collection).createAttributeMap(id);
                }
                else if (collection instanceof IAttributeMap)
                {
                    if (list) m_list = ((IAttributeMap) collection).createAttributeList(id);
                    else m_map = ((IAttributeMap) collection).createAttributeMap(id);
                }
                else
                {
                    // This includes a config bean that is neither a map nor a list.
                    throw new MgmtException("Cannot create " + id + ": parent holds no map or list");
                }
            }
            catch (MgmtException e)
            {
                // Rethrown as it is, so the message above is not wrapped a second time.
                throw e;
            }
            catch (Throwable e)
            {
                throw new MgmtException("Failed to create " + id + " - " + e.getMessage(), e);
            }
            // A new value is its own root, so its path is empty.
            m_path = ConfigFactory.createConfigPath(new String[0]);
        }
        else
        {
            IConfigPath parentPath = parent.getConfigPath();
            // E.g. a parent path [a] and the id "b" give [a, b]. The parent of a whole
            // configuration has no path, so its child's path is just [b].
            m_path = (parentPath == null) ? ConfigFactory.createConfigPath(new String[0])
                                          : ConfigFactory.createConfigPath(parentPath);
            m_path.append(new String[] { id });
            // A child of a detached value shares that value's root and takes no config bean. It
            // reads and writes inside that value, relative to its root, until the value is added
            // to a configuration.
            if (parent instanceof MgmtSubBeanBase && ((MgmtSubBeanBase) parent).isDetached())
            {
                m_detachedRoot = ((MgmtSubBeanBase) parent).getDetachedRoot();
            }
            else
            {
                m_bean = parent.getConfigBean();
            }
        }
    }

    private boolean isDetached()
    {
        // True both for a new value and for anything built under one.
        return m_map != null || m_list != null || m_detachedRoot != null;
    }

    private Object getDetachedRoot()
    {
        if (m_map != null) return m_map;
        if (m_list != null) return m_list;
        return m_detachedRoot;
    }

    /** The map or list itself (detached, or read from the configuration at this path). */
    protected Object getRealAttribute()
    {
        if (m_map != null) return m_map;
        if (m_list != null) return m_list;
        return getAt(getConfigPath());
    }

    protected IAttributeMap getRealAttributeMap()
    {
        return (IAttributeMap) getRealAttribute();
    }

    protected IAttributeList getRealAttributeList()
    {
        return (IAttributeList) getRealAttribute();
    }

    private Object getRoot()
    {
        // The detached root comes first, so a child of a new value never reads m_bean, which is
        // null for it.
        return m_detachedRoot != null ? m_detachedRoot : (m_map != null ? m_map : (m_list != null ? m_list : m_bean));
    }

    private Object getAt(IConfigPath path)
    {
        Object root = getRoot();
        // An empty path names the root itself, as for a new value.
        if (path.size() == 0) return root;
        if (root instanceof IAttributeList) return ((IAttributeList) root).getAttribute(path);
        // m_bean is read as an IAttributeMap here, so a config bean must be a map for reads
        // through it.
        return ((IAttributeMap) root).getAttribute(path);
    }

    public String getConfigBeanName()
    {
        // Null for a detached value.
        return (m_bean == null) ? null : m_bean.getName();
    }

    public MgmtBeanFactory getMgmtBeanFactory()
    {
        return m_parent.getMgmtBeanFactory();
    }

    public IConfigBean getConfigBean()
    {
        return m_bean;
    }

    public IAttributeMap getAttributeMap()
    {
        // Null when this structure is a list. configValueOf relies on that to tell maps from
        // lists.
        Object o = getRealAttribute();
        return (o instanceof IAttributeMap) ? (IAttributeMap) o : null;
    }

    public IAttributeList getAttributeList()
    {
        Object o = getRealAttribute();
        return (o instanceof IAttributeList) ? (IAttributeList) o : null;
    }

    public IConfigPath getConfigPath()
    {
        // A clone on every call, because append changes the path in place and getConfigPath(name)
        // appends to the result.
        return (IConfigPath) m_path.clone();
    }

    public IConfigPath getConfigPath(String name)
    {
        return getConfigPath().append(new String[] { name });
    }

    public IMgmtBase getParent()
    {
        return m_parent;
    }

    public Object getAttribute(String name) throws MgmtException
    {
        try
        {
            // A config bean found at the path comes back as the factory's management object. Maps,
            // lists and plain values come back as they are.
            Object ret = getAt(getConfigPath(name));
            if (ret instanceof IConfigBean)
            {
                ret = getMgmtBeanFactory().createBeanObject((IConfigBean) ret);
            }
            return ret;
        }
        catch (Throwable e)
        {
            throw new MgmtException("Failed to get attribute " + name + " - " + e.getMessage(), e);
        }
    }

    public void setAttribute(String name, Object value) throws MgmtException
    {
        try
        {
            Object root = getRoot();
            IConfigPath path = getConfigPath(name);
            if (root instanceof IAttributeList)
            {
                // A null value removes the attribute. removeAttribute relies on this.
                if (value != null) ((IAttributeList) root).setAttribute(path, value);
                else ((IAttributeList) root).removeAttribute(path);
            }
            else
            {
                if (value != null) ((IAttributeMap) root).setAttribute(path, value);
                else ((IAttributeMap) root).removeAttribute(path);
            }
        }
        catch (Throwable e)
        {
            throw new MgmtException("Failed to set attribute " + name + " - " + e.getMessage(), e);
        }
    }

    public void setAttribute(String name, IMgmtBase value) throws MgmtException
    {
        setAttribute(name, configValueOf(value));
    }

    /** The config value behind a management object: its config bean, list or map. */
    protected static Object configValueOf(Object value) throws MgmtException
    {
        // Values that are not management objects pass as they are, null included.
        // setAttribute(name, (IMgmtBase) null) therefore removes the attribute.
        if (!(value instanceof IMgmtBase))
            return value;
        Object newValue = null;
        // The order matters: IMgmtListBase extends IMgmtSubBeanBase, so lists are tested before
        // the general case, which is taken as a map.
        if (value instanceof IMgmtBeanBase)
            newValue = ((IMgmtBeanBase) value).getConfigBean();
        else if (value instanceof IMgmtListBase)
            newValue = ((IMgmtListBase) value).getAttributeList();
        else if (value instanceof IMgmtSubBeanBase)
            newValue = ((IMgmtSubBeanBase) value).getAttributeMap();
        // E.g. a list object given as a plain sub-bean has no map, which leaves null and fails
        // here.
        if (newValue == null)
            throw new MgmtException("Cannot setAttribute. Value does not contain a valid list or map");
        return newValue;
    }

    public void removeAttribute(String name) throws MgmtException
    {
        // The cast selects the Object overload. A bare null would pick the more specific IMgmtBase
        // one.
        setAttribute(name, (Object) null);
    }

    private Object getTyped(String name, Class type, String typeName) throws MgmtException
    {
        // Wrong types are not converted. E.g. an Integer read by getLongAttribute fails with
        // AttributeNotFoundException and is not widened to long.
        Object obj = getAttribute(name);
        if (obj == null)
            throw new AttributeNotFoundException(typeName + " attribute " + name + " is not defined");
        if (!type.isInstance(obj))
            throw new AttributeNotFoundException("Attribute " + name + " is of type " + typeName);
        return obj;
    }

    public String getStringAttribute(String name) throws MgmtException
    {
        return (String) getTyped(name, String.class, "String");
    }

    public void setStringAttribute(String name, String value) throws MgmtException
    {
        setAttribute(name, value);
    }

    public boolean getBooleanAttribute(String name) throws MgmtException
    {
        return ((Boolean) getTyped(name, Boolean.class, "Boolean")).booleanValue();
    }

    public void setBooleanAttribute(String name, boolean value) throws MgmtException
    {
        setAttribute(name, Boolean.valueOf(value));
    }

    public int getIntegerAttribute(String name) throws MgmtException
    {
        return ((Integer) getTyped(name, Integer.class, "Integer")).intValue();
    }

    public void setIntegerAttribute(String name, int value) throws MgmtException
    {
        setAttribute(name, Integer.valueOf(value));
    }

    public long getLongAttribute(String name) throws MgmtException
    {
        return ((Long) getTyped(name, Long.class, "Long")).longValue();
    }

    public void setLongAttribute(String name, long value) throws MgmtException
    {
        setAttribute(name, Long.valueOf(value));
    }

    public byte[] getByteArrayAttribute(String name) throws MgmtException
    {
        return (byte[]) getTyped(name, byte[].class, "byte[]");
    }

    public void setByteArrayAttribute(String name, byte[] value) throws MgmtException
    {
        setAttribute(name, value);
    }

    public BigDecimal getBigDecimalAttribute(String name) throws MgmtException
    {
        return (BigDecimal) getTyped(name, BigDecimal.class, "BigDecimal");
    }

    public void setBigDecimalAttribute(String name, BigDecimal value) throws MgmtException
    {
        setAttribute(name, value);
    }

    public IMgmtBeanBase getReferenceAttribute(String name) throws MgmtException
    {
        // Passes only when the factory's object for the stored config bean is an IMgmtBeanBase.
        return (IMgmtBeanBase) getTyped(name, IMgmtBeanBase.class, "Reference");
    }

    public void setReferenceAttribute(String name, IMgmtBeanBase value) throws MgmtException
    {
        // The cast picks the IMgmtBase overload, so the config bean is stored rather than the
        // management object.
        setAttribute(name, (IMgmtBase) value);
    }

    public IMgmtAttributeMetaData getAttributeMetaData(String name) throws MgmtException
    {
        try
        {
            Object root = getRoot();
            IConfigPath path = getConfigPath(name);
            IAttributeMetaData ret = (root instanceof IAttributeList)
                ? ((IAttributeList) root).getAttributeMetaData(path)
                : ((IAttributeMap) root).getAttributeMetaData(path);
            // The wrapper answers false to every question when the config layer gives no metadata.
            return new MgmtAttributeMetaData(ret);
        }
        catch (Throwable e)
        {
            throw new MgmtException("Failed to get attribute metadata " + name + " - " + e.getMessage(), e);
        }
    }

    public String createUniqueName()
    {
        return ConfigFactory.createGUID();
    }
}
