package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.IElementCreateNotification;
import com.bradetec.mf.common.config.IElementDeleteNotification;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.IFolderCreateNotification;
import com.bradetec.mf.common.config.IFolderDeleteNotification;
import com.bradetec.mf.common.config.IMetaAttributesChangeNotification;
import com.bradetec.mf.common.config.INameChangeHandler;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.IRenameNotification;
import com.bradetec.mx.config.ConfigChange;
import com.bradetec.mx.config.ConfigFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Turns the directory's element and naming notifications into ConfigChanges for the config
 * server's listeners, and keeps the server's cached elements in step: an element changed or
 * deleted elsewhere is reloaded or marked removed, unless it holds local changes.
 */
public class ConfigChangeDispatcher implements IElementChangeHandler, INameChangeHandler
{
    /** Change type the directory gives to an update of an element. */
    private static final short DS_ELEMENT_MODIFIED = 1;
    /**
     * Change type the directory gives to the deletion of an element.
     */
    private static final short DS_ELEMENT_DELETED = 2;

    private final ConfigServer m_configServer;

    public ConfigChangeDispatcher(ConfigServer configServer)
    {
        m_configServer = configServer;
    }

    public void handleElementChange(IElementChange elementChange)
    {
        IBasicElement element = elementChange.getElement();
        // File system changes are reported under their logical path, which is then the key looked
        // up in the element cache.
        String name = (elementChange instanceof IFSElementChange)
            ? ((IFSElementChange) elementChange).getLogicalPath()
            : element.getIdentity().getName();
        short type = elementChange.getChangeType();
        Set changed = null;
        // Changed attribute paths are collected only for a modification that carries a delta
        // attribute set; for any other change, listeners get null here.
        if (type == DS_ELEMENT_MODIFIED && element instanceof IDeltaElement
            && ((IDeltaElement) element).getDeltaAttributes() instanceof IDeltaAttributeSet)
        {
            IDeltaAttributeSet delta = (IDeltaAttributeSet) ((IDeltaElement) element).getDeltaAttributes();
            changed = new HashSet();
            addPaths(changed, delta.getNewAttributesNames());
            addPaths(changed, delta.getModifiedAttributesNames());
            addPaths(changed, delta.getDeletedAttributesNames());
        }
        // Listeners are called while the server's lock is held, after the cached copy has been
        // updated.
        synchronized (m_configServer)
        {
            try
            {
                // Elements are cached under the version "".
                ConfigElementImpl cached = (ConfigElementImpl) m_configServer.getElementCache().lookup(name, "");
                // A cached copy with local changes is left as it is, so those changes are not
                // lost, even though it may then differ from the directory.
                if (cached != null && !cached.isModified())
                {
                    if (type == DS_ELEMENT_DELETED)
                        cached.setRemoved();
                    else if (type == DS_ELEMENT_MODIFIED)
                        cached.refresh();
                }
            }
            catch (Exception e)
            {
                // the cached copy stays as it was; listeners are still told
            }
            // Sent even when updating the cached copy failed.
            m_configServer.sendConfigChange(new ConfigChange(type, name, null, changed));
        }
    }

    private static void addPaths(Set paths, String[] names)
    {
        if (names == null)
            return;
        // Each attribute name becomes a one-segment path; the name is not split.
        for (int i = 0; i < names.length; i++)
            paths.add(ConfigFactory.createConfigPath(new String[] { names[i] }));
    }

    public void onNamingNotification(INamingNotification notification)
    {
        int type;
        String newName = null;
        if (notification instanceof IRenameNotification)
        {
            type = ConfigChange.RENAME;
            newName = ((IRenameNotification) notification).getNewName();
        }
        else if (notification instanceof IElementCreateNotification)
            type = ConfigChange.ELEMENT_ADDED;
        else if (notification instanceof IElementDeleteNotification)
            type = ConfigChange.ELEMENT_DELETED;
        else if (notification instanceof IFolderCreateNotification)
            type = ConfigChange.FOLDER_ADDED;
        else if (notification instanceof IFolderDeleteNotification)
            type = ConfigChange.FOLDER_DELETED;
        else if (notification instanceof IMetaAttributesChangeNotification)
            type = ConfigChange.META_ATTRIBUTES_CHANGED;
        else
            return;
        synchronized (m_configServer)
        {
            if (type == ConfigChange.RENAME)
            {
                try
                {
                    // The cache is renamed before listeners hear of the rename, so they can look
                    // up elements under the new name.
                    m_configServer.renameCacheElements(notification.getName(), newName);
                }
                catch (Exception e)
                {
                    // cached elements keep their old names
                }
            }
            // newName is null for every change type except a rename.
            m_configServer.sendConfigChange(new ConfigChange(type, notification.getName(), newName, null));
        }
    }
}
