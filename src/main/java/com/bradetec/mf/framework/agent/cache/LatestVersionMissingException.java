package com.bradetec.mf.framework.agent.cache;

/**
 * The cache holds a file only in an older version than the latest known one.
 */
public class LatestVersionMissingException extends CacheException
{
    private static final long serialVersionUID = 1L;

    /**
     * Thrown by getFileByLogicalName; getAvailableFileByLogicalName accepts any cached version
     * instead.
     */
    public LatestVersionMissingException(String message)
    {
        super(message);
    }
}
