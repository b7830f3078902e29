package com.bradetec.mf.common.dirconfig;

/**
 * A backup of the directory service is already running.
 */
public class BackupAlreadyInProgress extends DirectoryServiceException
{
    /**
     * Fixed so serialized instances stay compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public BackupAlreadyInProgress(String message)
    {
        super(message);
    }
}
