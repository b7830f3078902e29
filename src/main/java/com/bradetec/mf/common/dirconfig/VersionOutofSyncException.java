package com.bradetec.mf.common.dirconfig;

/**
 * An element was changed through an older version than the one stored.
 */
public class VersionOutofSyncException extends DirectoryServiceException
{
    /**
     * Fixed so serialized instances stay compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public VersionOutofSyncException(String message)
    {
        super(message);
    }
}
