/*
 * Holds the configuration for the link package. It is created lazily under PACKAGE_NAME on the
 * first getConfig call and cached in a static field. flushConfig drops the cache, so the next
 * getConfig builds a fresh one.
 */
package com.galletro.blackbird.nwlink;

import com.galletro.blackbird.sys.SysConfig;

public abstract class NwLinkConfig extends SysConfig {
    public static final String PACKAGE_NAME = "COM.PROGRESS.BLACKBIRD.NWLINK";
    static SysConfig.PackageConfig getConfig() {
        if (config == null) {
            config = SysConfig.PackageConfig.create(PACKAGE_NAME); 
        }
        return config;
    }
    
    public static void flushConfig() {
        config = null;
    }
    
    private static SysConfig.PackageConfig config;
}
