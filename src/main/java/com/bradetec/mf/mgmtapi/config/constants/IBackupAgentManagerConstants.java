package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the BackupAgentManager configuration type.
 */
public interface IBackupAgentManagerConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
