package com.bradetec.mf.common.dirconfig;

/**
 * The backup path is not valid (not a domain directory path, or its parent does not exist).
 */
public class InvalidBackupPath extends DirectoryServiceException
{
    /**
     * Fixed so serialized instances stay compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public InvalidBackupPath(String message)
    {
        super(message);
    }
}
