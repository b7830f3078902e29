package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.view.IFolder;
import com.bradetec.mf.common.view.IViewAttributes;
import com.bradetec.mf.common.view.IViewElement;
import com.bradetec.mf.common.view.ViewException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A folder of the view: an attribute set, stored in its parent folder's set under its lower-cased
 * name, holding its sub-folders and links the same way. The root folder is stored under
 * ROOT_FOLDER in the view's top-level set and is created there when missing.
 */
final class Folder implements IFolder
{
    private final IAttributeSet m_set;
    private final IAttributeSetType m_folderType;
    private final IAttributeSetType m_linkType;

    Folder(IAttributeSet parentSet, IAttributeSetType folderType, IAttributeSetType linkType, String name)
        throws ConfigException
    {
        m_folderType = folderType;
        m_linkType = linkType;
        // The root's key is used exactly, not through lookup: lookup lower-cases, and the
        // upper-case ROOT_FOLDER key would never match. The root is made on first use, so every
        // view has one.
        if (ViewConstants.ROOT_FOLDER.equals(name))
        {
            IAttributeSet root = (IAttributeSet) parentSet.getAttribute(ViewConstants.ROOT_FOLDER);
            if (root == null)
            {
                root = parentSet.createAttributeSet(ViewConstants.ROOT_FOLDER);
                root.setIntegerAttribute(ViewConstants.TYPE_ATTR, ViewConstants.FOLDER_TYPE);
                root.setStringAttribute(ViewConstants.ORIGINAL_NAME, "/");
            }
            m_set = root;
        }
        else
        {
            // Other folders must already exist. This constructor never creates them.
            m_set = lookup(parentSet, name);
            if (m_set == null)
                throw new ViewException("Folder " + name + " doesn't exist.");
        }
    }

    /**
     * The entry of that name: the lower-cased key, or the name as given for views saved by an
     * upgrade (MQ_UPGRADE).
     */
    static IAttributeSet lookup(IAttributeSet folderSet, String name)
    {
        IAttributeSet entry = (IAttributeSet) folderSet.getAttribute(name.toLowerCase());
        // The as-given name is tried only after the lower-cased key misses, and only when
        // MQ_UPGRADE is exactly "true".
        if (entry == null && System.getProperty("MQ_UPGRADE", "false").equals("true"))
            entry = (IAttributeSet) folderSet.getAttribute(name);
        return entry;
    }

    public String getName()
    {
        return (String) m_set.getAttribute(ViewConstants.ORIGINAL_NAME);
    }

    public IViewAttributes getAttributes()
    {
        return new ViewElementAttributes(m_set, m_folderType);
    }

    public String[] list()
    {
        ArrayList names = new ArrayList();
        HashMap attributes = m_set.getAttributes();
        Iterator values = attributes.values().iterator();
        while (values.hasNext())
        {
            Object value = values.next();
            // Only entries carrying TYPE_ATTR are folders or links, so other values in the set are
            // skipped. The order follows the HashMap, so it is unspecified.
            if (value instanceof IAttributeSet && ((IAttributeSet) value).getAttribute(ViewConstants.TYPE_ATTR) != null)
                names.add(((IAttributeSet) value).getAttribute(ViewConstants.ORIGINAL_NAME));
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    public IViewElement getViewElement(String name) throws ViewException
    {
        IAttributeSet entry = lookup(m_set, name);
        if (entry == null)
            return null;
        try
        {
            // The constructors repeat the same lookup, so they also find entries stored under the
            // as-given key.
            if (ViewConstants.FOLDER_TYPE.equals(entry.getAttribute(ViewConstants.TYPE_ATTR)))
                return new Folder(m_set, m_folderType, m_linkType, name);
            return new Link(m_set, m_linkType, name, (String) entry.getAttribute(ViewConstants.ATTR_LINKOBJECT), false);
        }
        catch (ViewException e)
        {
            throw e;
        }
        catch (ConfigException e)
        {
            throw new ViewException(e.getMessage());
        }
    }

    public void createFolder(String name) throws ViewException, ConfigException
    {
        // Because keys are lower-cased, names that differ only in case clash.
        if (lookup(m_set, name) != null)
            throw new ViewException(name + " already exists.");
        IAttributeSet folder = m_set.createAttributeSet(name.toLowerCase());
        folder.setIntegerAttribute(ViewConstants.TYPE_ATTR, ViewConstants.FOLDER_TYPE);
        folder.setStringAttribute(ViewConstants.ORIGINAL_NAME, name);
    }

    /**
     * Writes the same fields as Link's creating constructor, plus ATTR_COMPLEX when complex.
     */
    public void link(String name, String linkedObjectName, boolean complex) throws ViewException, ConfigException
    {
        if (lookup(m_set, name) != null)
            throw new ViewException(name + " already exists.");
        IAttributeSet link = m_set.createAttributeSet(name.toLowerCase());
        link.setIntegerAttribute(ViewConstants.TYPE_ATTR, ViewConstants.LINK_TYPE);
        link.setStringAttribute(ViewConstants.ORIGINAL_NAME, name);
        link.setStringAttribute(ViewConstants.ATTR_LINKOBJECT, linkedObjectName);
        if (complex)
            link.setStringAttribute(ViewConstants.ATTR_COMPLEX, "true");
    }

    /**
     * Removes the folder or link of that name.
     */
    void deleteViewElement(String name) throws ConfigException
    {
        IAttributeSet entry = (IAttributeSet) m_set.getAttribute(name.toLowerCase());
        // Deletes the lower-cased key when it exists, otherwise the name as given, as saved by an
        // upgrade.
        m_set.deleteAttribute(entry != null ? name.toLowerCase() : name);
    }
}
