package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.sys.SysConfig;

public abstract class IOConfig
extends SysConfig
{
    /** The package name */
    public final static String PACKAGE_NAME = "COM.PROGRESS."+
        "BLACKBIRD.IO.EVS";

    /** Cached package config */
    private static PackageConfig config = null;

    /**
     * Returns the package config, creating it on first use.
     */
    static PackageConfig getConfig()
    {
        // Lazy and unsynchronized: two threads calling at once may each create a config, and the
        // last write wins.
        if (config == null)
            config = PackageConfig.create(PACKAGE_NAME);

        return(config);
    }

    /**
     * Flush config
     */
    public static void flushConfig()
    {
        // Clears the cache so the next getConfig reads the package config again.
        config = null;
    }
}
