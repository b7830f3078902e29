package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the Cluster configuration type.
 */
public interface IClusterConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
