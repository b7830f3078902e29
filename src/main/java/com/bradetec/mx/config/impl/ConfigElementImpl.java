package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.MergeUtil;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A config element: an attribute map kept by a config server and stored in the directory as one
 * element. The server moves it through its states (created, loaded, modified, removed);
 * doneUpdate() gives what the directory stores: the whole element when new, else the delta
 * between the stored element and this map.
 */
public class ConfigElementImpl extends AttributeMapImpl implements IConfigElement
{
    /**
     * Indexed by m_state, so the order must match the STATE_ values 0 to 4.
     */
    public static final String[] STATES_DEBUG = { "initial", "created", "loaded", "modified", "removed" };

    protected static final short STATE_INITIAL  = 0;
    protected static final short STATE_CREATED  = 1;
    protected static final short STATE_LOADED   = 2;
    protected static final short STATE_MODIFIED = 3;
    protected static final short STATE_REMOVED  = 4;

    /** Directory element type of untyped config elements. */
    static final String ELEMENT_TYPE = "ConfigElement";
    static final String ELEMENT_VERSION = "1.0";
    /**
     * These two directory attributes are never part of the attribute map. load skips them, and
     * doneUpdate neither deletes the system attributes nor treats the annotation as a map value.
     */
    static final String SYSTEM_ATTRIBUTES = "_MF_SYSTEM_ATTRIBUTES";
    static final String ANNOTATION_ATTRIBUTE = "TOOL_ANNOTATION";

    protected String m_name;
    protected String m_type;
    protected String m_version;
    protected String m_directoryElementName;
    protected short m_state = STATE_INITIAL;
    protected InputStream m_blob;
    protected IConfigPrototype m_configPrototype;
    protected HashMap m_metaAttributes;
    protected boolean m_metaAttributesModified;
    protected String m_annotation;
    protected long m_creationTime;

    /** A new untyped element. */
    public ConfigElementImpl(String name, ConfigServer configServer) throws ConfigServiceException
    {
        this(name, ELEMENT_TYPE, ELEMENT_VERSION, null, configServer, true);
    }

    /** A new element of the given directory type, described by attrDescription when typed. */
    protected ConfigElementImpl(String name, String type, String version, IAttributeDescription attrDescription,
                                ConfigServer configServer, boolean register)
        throws ConfigServiceException
    {
        super(configServer);
        m_attrDescription = attrDescription;
        m_owner = this;
        m_instanceOwner = this;
        m_name = name;
        m_type = type;
        m_version = version;
        m_creationTime = System.currentTimeMillis();
        m_metaAttributes = new HashMap();
        // An unregistered element, such as a clone, is put in STATE_CREATED here because the
        // server is not told of it.
        if (register)
            configServer.elementCreated(this);
        else
            m_state = STATE_CREATED;
    }

    /** An element loaded from the directory. */
    public ConfigElementImpl(IDirElement dirElement, ConfigServer configServer) throws ConfigServiceException
    {
        this(dirElement, null, configServer);
    }

    protected ConfigElementImpl(IDirElement dirElement, IAttributeDescription attrDescription, ConfigServer configServer)
        throws ConfigServiceException
    {
        super(configServer);
        m_attrDescription = attrDescription;
        m_owner = this;
        m_instanceOwner = this;
        // load runs first, so the server is told of the element with its identity and attributes
        // already in place.
        load(dirElement);
        configServer.elementLoaded(this);
    }

    /**
     * Takes identity and attributes from a directory element. Attributes the element inherits
     * from its template are left to the prototype; the system attributes are not config values.
     */
    protected void load(IDirElement dirElement) throws ConfigServiceException
    {
        m_name = dirElement.getIdentity().getName();
        m_type = dirElement.getIdentity().getType();
        m_version = dirElement.getIdentity().getReleaseVersion();
        m_creationTime = dirElement.getIdentity().getCreationTimestamp();
        // Meta attributes are read again from the server on the next getMetaAttributes call.
        m_metaAttributes = null;
        m_metaAttributesModified = false;
        m_configPrototype = null;
        // The template is loaded through the server and linked only if it is an IConfigPrototype;
        // it also records this element among its instances.
        if (dirElement.isSubclassedElement() && dirElement.getSuperElementName() != null)
        {
            IConfigElement prototype = m_configServer.loadConfigElement(dirElement.getSuperElementName());
            if (prototype instanceof IConfigPrototype)
            {
                m_configPrototype = (IConfigPrototype) prototype;
                if (prototype instanceof ConfigElementPrototype)
                    ((ConfigElementPrototype) prototype).addInstance(this);
                else if (prototype instanceof ConfigBeanPrototype)
                    ((ConfigBeanPrototype) prototype).addInstance(this);
            }
        }
        IAttributeSet attrSet = dirElement.getAttributes();
        Object annotation = attrSet.getAttribute(ANNOTATION_ATTRIBUTE);
        m_annotation = (annotation instanceof String) ? (String) annotation : null;
        boolean filterDefaults = !isPrototypeInstance();
        // Iterates over a copy of the keys.
        for (Iterator i = new ArrayList(attrSet.getAttributes().keySet()).iterator(); i.hasNext(); )
        {
            String key = (String) i.next();
            if (key.equals(SYSTEM_ATTRIBUTES) || key.equals(ANNOTATION_ATTRIBUTE))
                continue;
            // Values inherited from the template stay with the template and are not copied into
            // this element's map.
            if (attrSet.getAttributeMetaData(key) != null && attrSet.getAttributeMetaData(key).isFromTemplate())
                continue;
            put(key, attrSet.getAttribute(key), false);
        }
        // Template values this instance has deleted are kept as RemovedAttribute markers, so the
        // deletion is not lost on reload.
        String[] removed = attrSet.getDeletedAttributesInThisSubclassed();
        if (removed != null)
        {
            for (int j = 0; j < removed.length; j++)
                put(removed[j], new RemovedAttribute(), false);
        }
    }

    void refreshFromDSElement(IDirElement dirElement) throws ConfigServiceException
    {
        if (dirElement == null)
            throw new ConfigServiceException("ce-refresh-from-dse-ce-is-null", new Object[] { m_name });
        short state = m_state;
        // While in STATE_INITIAL, the puts in load do not mark the element modified, because
        // setModified acts only in STATE_LOADED.
        m_state = STATE_INITIAL;
        try
        {
            _clear();
            load(dirElement);
        }
        catch (ConfigServiceException e)
        {
            // The old state comes back on failure, but the map has already been cleared.
            m_state = state;
            throw e;
        }
        m_configServer.elementRefreshed(this);
    }

    /*-------------------------- state ---------------------------*/

    short getState()
    {
        return m_state;
    }

    void setState(short state)
    {
        m_state = state;
        // Loaded means in step with the directory, so the flag for pending meta attribute changes
        // is reset.
        if (state == STATE_LOADED)
            m_metaAttributesModified = false;
    }

    /** Called by the maps and lists of this element when a value changes. */
    void setModified()
    {
        // Only a loaded element is reported to the server; a created element counts as modified
        // already, and elements in other states are not reported.
        if (m_state == STATE_LOADED)
        {
            try
            {
                m_configServer.elementModified(this);
            }
            catch (ConfigServiceException e)
            {
                // The checked exception is wrapped because the attribute setters that call this do
                // not declare it.
                throw new ConfigServiceRuntimeException(e);
            }
        }
    }

    void setRemoved() throws ConfigServiceException
    {
        // Removing an element that is already removed does nothing.
        if (m_state != STATE_REMOVED)
            m_configServer.elementRemoved(this);
    }

    void setDirectoryElementName(String name) throws ConfigServiceException
    {
        if (name == null || name.length() == 0)
            throw new ConfigServiceException("ce-set-name-invalid", new Object[] { name });
        m_directoryElementName = name;
    }

    /** Renames this element locally when a folder above it is renamed. */
    void rename(String oldPrefix, String newPrefix)
    {
        // Plain prefix replacement; for example, rename("/a/", "/b/") turns "/a/x" into "/b/x".
        if (m_name != null && m_name.startsWith(oldPrefix))
            m_name = newPrefix + m_name.substring(oldPrefix.length());
        if (m_directoryElementName != null && m_directoryElementName.startsWith(oldPrefix))
            m_directoryElementName = newPrefix + m_directoryElementName.substring(oldPrefix.length());
    }

    public boolean isRemoved()
    {
        return m_state == STATE_REMOVED;
    }

    public boolean isModified()
    {
        return m_state == STATE_CREATED || m_state == STATE_MODIFIED;
    }

    public boolean isNew()
    {
        return m_state == STATE_CREATED;
    }

    /*-------------------------- identity ---------------------------*/

    public String getName()
    {
        return m_name;
    }

    public void setName(String name) throws ConfigServiceException
    {
        if (isRemoved())
            throw new ConfigServiceException("ce-set-name-removed", new Object[] { m_name });
        if (name == null || name.length() == 0)
            throw new ConfigServiceException("ce-set-name-invalid", new Object[] { name });
        if (name.equals(m_name))
            return;
        String oldName = m_name;
        // The server is told before the field changes, so if it throws, the name stays as it was.
        m_configServer.elementRenamed(oldName, name, this);
        m_name = name;
        // For a new element, m_directoryElementName is left unchanged.
        if (!isNew())
            m_directoryElementName = name;
    }

    public IConfigServer getConfigServer()
    {
        return m_configServer;
    }

    public long getCreationTime()
    {
        return m_creationTime;
    }

    public void refresh() throws ConfigServiceException
    {
        // A new element has nothing stored to reload, and a removed one is not refreshed.
        if (!isNew() && !isRemoved())
            m_configServer.refreshElement(this);
    }

    /*-------------------------- contents ---------------------------*/

    public void setInputStream(InputStream is) throws ConfigServiceException
    {
        m_blob = is;
        setModified();
    }

    public InputStream getInputStream() throws ConfigServiceException
    {
        // A stream set on this element is returned before the stored blob; doneUpdate clears it.
        if (m_blob != null)
            return m_blob;
        // A new element has no stored blob to read.
        if (isNew())
            return null;
        IBlob blob = m_configServer.getBlob(m_name);
        return (blob == null) ? null : blob.getBlobStream();
    }

    public IConfigPath[] getReferences() throws ConfigServiceException
    {
        return m_configServer.getReferences(m_name);
    }

    public boolean isMetaAttributesModified()
    {
        return m_metaAttributesModified;
    }

    public HashMap getMetaAttributes() throws ConfigServiceException
    {
        if (m_metaAttributes == null)
        {
            // Read from the server on first use, except for a new element. A null result becomes
            // an empty map.
            m_metaAttributes = isNew() ? new HashMap() : Util.mapToHashMap(m_configServer.getMetaAttributes(m_name));
            if (m_metaAttributes == null)
                m_metaAttributes = new HashMap();
        }
        // Returns a copy; changes to it take effect only through setMetaAttributes.
        return new HashMap(m_metaAttributes);
    }

    public void setMetaAttributes(HashMap metaAttributes)
    {
        // Keeps its own copy, and null becomes an empty map; either way the meta attributes count
        // as modified.
        m_metaAttributes = (metaAttributes == null) ? new HashMap() : new HashMap(metaAttributes);
        m_metaAttributesModified = true;
        setModified();
    }

    public void setAnnotation(String annotation)
    {
        m_annotation = annotation;
        setModified();
    }

    public String getAnnotation()
    {
        return m_annotation;
    }

    /*-------------------------- prototypes ---------------------------*/

    public boolean isPrototypeInstance()
    {
        return m_configPrototype != null;
    }

    public IConfigPrototype getPrototype()
    {
        return m_configPrototype;
    }

    /** Templates are kept as they are stored; making new ones from instances is not offered. */
    public Object clonePrototypeInstance(String conflictPolicy)
    {
        throw new ConfigServiceRuntimeException("ce-clone-prototype-instance-not-supported", new Object[] { m_name }, null);
    }

    public void unshare() throws ConfigServiceException
    {
        if (isPrototypeInstance())
            m_configServer.unshareConfigElement(this);
    }

    public IConfigPrototype createPrototype(String conflictPolicy) throws ConfigServiceException
    {
        throw new ConfigServiceException("ce-create-prototype-not-supported", new Object[] { m_name });
    }

    /*-------------------------- storing ---------------------------*/

    /** The config elements this one refers to, as far as this server holds them. */
    public Set getSubElements() throws ConfigServiceException
    {
        HashSet subElements = new HashSet();
        getSubElements(subElements);
        // The walk can include this element itself, and it is not one of its own sub-elements.
        subElements.remove(this);
        return subElements;
    }

    /**
     * The element to store: the whole element when new, else the delta from the stored element.
     * Attributes removed from this map are deleted from the stored element.
     */
    public IBasicElement doneUpdate() throws ConfigServiceException
    {
        if (m_name == null || m_name.length() == 0)
            throw new ConfigServiceException("ce-done-update-no-name");
        m_blob = null;
        try
        {
            if (isNew())
            {
                // A new element that is a template instance cannot be stored through this path.
                if (isPrototypeInstance())
                    throw new ConfigServiceException("ce-store-new-instance-not-supported", new Object[] { m_name });
                IDirElement element = ElementFactory.createElement(m_name, m_type, m_version);
                toAttributeSet(element.getAttributes());
                if (m_annotation != null)
                    element.getAttributes().setStringAttribute(ANNOTATION_ATTRIBUTE, m_annotation);
                return element.doneUpdate();
            }
            // The stored element is looked up under m_directoryElementName when that is set,
            // otherwise under m_name.
            IDirElement loaded = m_configServer.loadDirElement(m_directoryElementName != null ? m_directoryElementName : m_name);
            if (loaded == null)
                throw new ConfigServiceException("ce-done-update-not-found", new Object[] { m_name });
            // Changes are made on a writable clone and then merged into the loaded element, so its
            // doneUpdate gives only the delta.
            IDirElement local = (IDirElement) loaded.createWritableClone();
            IAttributeSet set = local.getAttributes();
            for (Iterator i = new ArrayList(set.getAttributes().keySet()).iterator(); i.hasNext(); )
            {
                String key = (String) i.next();
                // super.containsKey checks this map's own keys. Stored attributes that are no
                // longer in the map are deleted, except the system attributes, the annotation and
                // values inherited from the template.
                if (key.equals(SYSTEM_ATTRIBUTES) || key.equals(ANNOTATION_ATTRIBUTE) || super.containsKey(key))
                    continue;
                if (set.getAttributeMetaData(key) != null && set.getAttributeMetaData(key).isFromTemplate())
                    continue;
                set.deleteAttribute(key);
            }
            toAttributeSet(set, false);
            // A null annotation deletes any stored one.
            if (m_annotation != null)
                set.setStringAttribute(ANNOTATION_ATTRIBUTE, m_annotation);
            else if (set.getAttribute(ANNOTATION_ATTRIBUTE) != null)
                set.deleteAttribute(ANNOTATION_ATTRIBUTE);
            MergeUtil.mergeModifications(loaded, local);
            return loaded.doneUpdate();
        }
        catch (ConfigServiceException e)
        {
            // Already carries its own message; only other exceptions are wrapped.
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("ce-done-update-failed", new Object[] { m_name }, e);
        }
    }

    /**
     * A new, unnamed element with a deep copy of this one's attributes (through a directory
     * element), not known to the server until it is given a name.
     */
    public Object clone()
    {
        try
        {
            // A directory element needs a name, so "/clone" is used for an unnamed element; the
            // name is not carried over to the copy.
            IDirElement element = ElementFactory.createElement(m_name == null ? "/clone" : m_name, m_type, m_version);
            // Going through a directory element gives a deep copy, so the copy shares no nested
            // maps or lists with this one.
            toAttributeSet(element.getAttributes());
            ConfigElementImpl copy = newInstanceForClone();
            IAttributeSet attrSet = element.getAttributes();
            for (Iterator i = new ArrayList(attrSet.getAttributes().keySet()).iterator(); i.hasNext(); )
            {
                String key = (String) i.next();
                copy.put(key, attrSet.getAttribute(key), false);
            }
            copy.m_annotation = m_annotation;
            return copy;
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigServiceRuntimeException("ce-clone-failed", new Object[] { m_name }, e);
        }
    }

    /** An empty new element like this one, for clone(). */
    protected ConfigElementImpl newInstanceForClone() throws ConfigServiceException
    {
        return new ConfigElementImpl(null, m_type, m_version, m_attrDescription, m_configServer, false);
    }

    public String toString()
    {
        // The class name without its package, for example "ConfigBeanImpl", followed by the state
        // name.
        return m_name + " [" + getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1)
            + ", " + STATES_DEBUG[m_state] + "] =\n{\n" + toString(1, false) + "}\n";
    }
}
