package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the BackupBroker configuration type.
 */
public interface IBackupBrokerConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
