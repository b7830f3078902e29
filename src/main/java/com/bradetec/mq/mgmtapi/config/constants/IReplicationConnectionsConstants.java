package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the ReplicationConnections configuration type.
 */
public interface IReplicationConnectionsConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
