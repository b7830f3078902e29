package com.bradetec.mx.config;

import com.bradetec.mx.config.impl.ConfigPathImpl;

import java.util.UUID;

/**
 * Creates the small value objects of the config API: attribute paths and unique names.
 */
public final class ConfigFactory
{
    private ConfigFactory()
    {
    }

    /** A path from its dotted form, e.g. "COMPONENTS.entry0.CONFIG_REF". */
    public static IConfigPath createConfigPath(String path)
    {
        return new ConfigPathImpl(path);
    }

    public static IConfigPath createConfigPath(String[] path)
    {
        return new ConfigPathImpl(path);
    }

    /** A copy of the given path, which can be appended to without changing the original. */
    public static IConfigPath createConfigPath(IConfigPath path)
    {
        return new ConfigPathImpl(path);
    }

    /** A globally unique name, usable as a path component of the directory. */
    public static String createGUID()
    {
        // 32 upper-case hexadecimal characters with no hyphens, so it contains no '/'.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * A new unique directory name in the folder of the given name pattern: the last component
     * of the pattern is replaced by a GUID.
     */
    public static String generateDSName(String pattern)
    {
        // For "/a/b/x" this gives "/a/b/" plus a GUID. With no '/', sep is -1 and the result is
        // the GUID alone.
        int sep = pattern.lastIndexOf('/');
        return pattern.substring(0, sep + 1) + createGUID();
    }
}
