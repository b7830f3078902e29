package com.bradetec.mf.framework.directory.storage;

import com.bradetec.mf.common.config.impl.EntityName;

/**
 * Packed directories hold the many small user and group elements of authentication domains
 * (directories named _MFUsers and _MFGroups); storages keep several of their elements in one file.
 */
public final class PackedDirUtil
{
    /** Names of the packed directories. */
    public static final String[] PACKED_DIR_NAMES = { "_MFUsers", "_MFGroups" };

    /** Types of the elements kept in packed directories. */
    public static final String[] ELEMENT_PACKING_TYPES = { "MF_AUTHENTICATION_USER", "MF_AUTHENTICATION_GROUP" };

    private PackedDirUtil() {}

    /** True when the directory is a packed one. */
    public static boolean isPackedDir(EntityName dirName)
    {
        // The root has no base name to match, and null is treated as not packed.
        if (dirName == null || dirName.isRoot())
            return false;
        String base = dirName.getBaseName();
        for (int i = 0; i < PACKED_DIR_NAMES.length; i++)
        {
            // Only the last name component counts, so a directory whose base name is _MFUsers or
            // _MFGroups is packed at any depth.
            if (PACKED_DIR_NAMES[i].equals(base))
                return true;
        }
        return false;
    }

    /** True when the element's parent directory is a packed one. */
    public static boolean underPackedDir(EntityName elementName)
    {
        if (elementName == null || elementName.isRoot())
            return false;
        // Only the direct parent is tested; an element further down inside a packed directory is
        // not under one.
        return isPackedDir(elementName.getParentEntity());
    }
}
