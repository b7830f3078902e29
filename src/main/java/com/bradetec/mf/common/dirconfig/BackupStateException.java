package com.bradetec.mf.common.dirconfig;

/**
 * The operation is not allowed in the backup directory service's current state.
 */
public class BackupStateException extends DirectoryServiceException
{
    /**
     * Fixed so serialized instances stay compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public BackupStateException(String message)
    {
        super(message);
    }
}
