package com.bradetec.mf.common.dirconfig;

/**
 * The backup path already exists.
 */
public class BackupPathExists extends DirectoryServiceException
{
    /**
     * Fixed so serialized instances stay compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public BackupPathExists(String message)
    {
        super(message);
    }
}
