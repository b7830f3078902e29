package com.bradetec.mx.config;

import java.util.Collections;
import java.util.Set;

/**
 * One change to a config element or folder, as told to an IConfigChangeListener. Each listener
 * gets its own copy carrying the handback it registered with.
 */
public class ConfigChange
{
    /**
     * The change kinds returned by getChangeType; ELEMENT_UPDATED is the only kind that reports
     * changed attributes.
     */
    public static final int ELEMENT_ADDED = 0;
    public static final int ELEMENT_UPDATED = 1;
    public static final int ELEMENT_DELETED = 2;
    public static final int ELEMENT_REPLACED = 3;
    public static final int FOLDER_ADDED = 4;
    public static final int FOLDER_DELETED = 5;
    public static final int RENAME = 6;
    public static final int META_ATTRIBUTES_CHANGED = 7;

    private final int m_changeType;
    private final String m_name;
    private final String m_newName;
    private final Set m_changedAttributes;
    private final Object m_handback;

    /**
     * @param changedAttributes the IConfigPaths of the attributes an update changed, or null when
     *                          they are not known
     */
    public ConfigChange(int changeType, String name, String newName, Set changedAttributes)
    {
        m_changeType = changeType;
        m_name = name;
        m_newName = newName;
        m_changedAttributes = changedAttributes;
        // Only the per-listener copies carry a handback.
        m_handback = null;
    }

    public ConfigChange(ConfigChange change, Object handback)
    {
        m_changeType = change.m_changeType;
        m_name = change.m_name;
        m_newName = change.m_newName;
        // The copy shares the set of the original rather than copying it; callers only ever get a
        // read-only view of it.
        m_changedAttributes = change.m_changedAttributes;
        m_handback = handback;
    }

    public int getChangeType()
    {
        return m_changeType;
    }

    /** The name of the element or folder; for a rename, its old name. */
    public String getName()
    {
        return m_name;
    }

    /** The new name after a rename, else null. */
    public String getNewName()
    {
        return m_newName;
    }

    public Set getChangedAttributes()
    {
        // Null stays null, so a filter can tell "not known" apart from an empty set.
        return m_changedAttributes == null ? null : Collections.unmodifiableSet(m_changedAttributes);
    }

    public Object getHandback()
    {
        return m_handback;
    }

    public String toString()
    {
        // For example "ConfigChange[6, /a -> /b]" for a rename, with no arrow for other kinds.
        return "ConfigChange[" + m_changeType + ", " + m_name + (m_newName == null ? "" : " -> " + m_newName) + "]";
    }
}
