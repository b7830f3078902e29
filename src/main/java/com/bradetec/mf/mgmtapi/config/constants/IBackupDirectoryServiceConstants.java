package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the BackupDirectoryService configuration type.
 */
public interface IBackupDirectoryServiceConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
