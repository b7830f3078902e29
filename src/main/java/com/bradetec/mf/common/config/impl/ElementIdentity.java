package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElementIdentity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Identity of an element: name, type, release version, version and creation timestamp. A new
 * element has version 0 and creation timestamp 0 until it is stored.
 */
public final class ElementIdentity extends Identity implements IElementIdentity
{
    private static final long serialVersionUID = 0L;

    /**
     * Written first in the stream; changing the fields written below requires raising it, and
     * streams of the old number then fail to read.
     */
    private static final int SERIALIZATION_VERSION = 3;

    private String m_type;
    private String m_releaseVersion;
    private long m_version;
    private long m_creationTimestamp;

    public ElementIdentity(String name, String type, String releaseVersion)
    {
        super(name);
        m_type = type;
        m_releaseVersion = releaseVersion;
        m_version = 0;
        m_creationTimestamp = 0;
    }

    private void writeObject(ObjectOutputStream s) throws IOException
    {
        // Only this class's fields are written here; their order must match readObject exactly.
        s.writeInt(SERIALIZATION_VERSION);
        s.writeObject(m_type);
        s.writeObject(m_releaseVersion);
        s.writeLong(m_version);
        s.writeLong(m_creationTimestamp);
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        int version = s.readInt();
        // A stream of any other format number is refused rather than read field by field.
        if (version != SERIALIZATION_VERSION)
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);
        m_type = (String) s.readObject();
        m_releaseVersion = (String) s.readObject();
        m_version = s.readLong();
        m_creationTimestamp = s.readLong();
    }

    public String getType()
    {
        return m_type;
    }

    public String getReleaseVersion()
    {
        return m_releaseVersion;
    }

    /**
     * Sets the type and the release version together.
     */
    public void setType(String type, String releaseVersion)
    {
        m_type = type;
        m_releaseVersion = releaseVersion;
    }

    public long getVersion()
    {
        return m_version;
    }

    public void setVersion(long version)
    {
        m_version = version;
    }

    public long getCreationTimestamp()
    {
        return m_creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp)
    {
        m_creationTimestamp = creationTimestamp;
    }

    /**
     * Same name and same creation timestamp: the same stored entity, at any version.
     */
    public boolean equalEntity(IElementIdentity id)
    {
        if (id == null)
            return false;
        // Version is not compared, so two reads of one element at different versions match; a null
        // name never matches.
        return m_name != null && m_name.equals(id.getName()) && m_creationTimestamp == id.getCreationTimestamp();
    }

    /**
     * The same entity at the same version.
     */
    public boolean equalVersion(IElementIdentity id)
    {
        return equalEntity(id) && m_version == id.getVersion();
    }

    /**
     * Identities of the same stored entity (equalEntity) are equal, so the identities one element
     * is read with at different times (or copies sent over the management connection) match.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof IElementIdentity && equalEntity((IElementIdentity) o);
    }

    @Override
    public int hashCode()
    {
        // Only the name is hashed, which equal identities always share, so this agrees with
        // equals.
        return m_name == null ? 0 : m_name.hashCode();
    }

    public ElementIdentity createClone()
    {
        // The constructor resets version and timestamp to 0, so they are copied after it.
        ElementIdentity clone = new ElementIdentity(m_name, m_type, m_releaseVersion);
        clone.m_version = m_version;
        clone.m_creationTimestamp = m_creationTimestamp;
        return clone;
    }

    public int estimateSize()
    {
        // A rough size estimate, not an exact byte count.
        return 48 + Util.estimateSize(m_name) + Util.estimateSize(m_type) + Util.estimateSize(m_releaseVersion);
    }

    @Override
    public String toString()
    {
        return m_name + " type " + m_type + " release " + m_releaseVersion + " version " + m_version
               + " created " + m_creationTimestamp;
    }
}
