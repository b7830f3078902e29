package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the ReplicationConnection configuration type.
 */
public interface IReplicationConnectionConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
