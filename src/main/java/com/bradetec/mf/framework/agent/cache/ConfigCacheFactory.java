package com.bradetec.mf.framework.agent.cache;

/**
 * Opens the container's configuration cache.
 */
public final class ConfigCacheFactory
{
    /**
     * Holds only static factory methods and is never instantiated.
     */
    private ConfigCacheFactory()
    {
    }

    /**
     * @param cacheDirectory the cache directory (made when missing)
     * @param password the cache password, or null for a clear cache
     * @param maxCacheSize the maximum size of the cached files in bytes, 0 for no limit
     */
    public static IConfigCache createCache(String cacheDirectory, String password, long maxCacheSize) throws CacheException
    {
        return new ConfigCache(cacheDirectory, password, maxCacheSize);
    }

    /** True when a cache was ever made in the directory. */
    public static boolean cacheExists(String cacheDirectory)
    {
        // The launcher calls this before it writes anything, to tell a first start from a restart.
        return ConfigCache.exists(new java.io.File(cacheDirectory));
    }
}
