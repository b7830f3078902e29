package com.bradetec.mf.common.config;

/**
 * Identity of a configuration element: name, type, release version, version and creation time.
 */
public interface IElementIdentity extends IIdentity
{
    /**
     * Validators choose the changes they check by this type name.
     */
    public String getType();

    public String getReleaseVersion();

    /**
     * The element's version; it goes up by one with each stored change.
     */
    public long getVersion();

    /**
     * When the element was first stored; 0 for an element that was never stored.
     */
    public long getCreationTimestamp();

    /**
     * True when both identities name the same stored entity (same name and creation time).
     */
    public boolean equalEntity(IElementIdentity id);

    /**
     * True when both identities name the same entity at the same version.
     */
    public boolean equalVersion(IElementIdentity id);
}
