package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the WSProtocolUrlEndpoint configuration type.
 */
public interface IWSProtocolUrlEndpointConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
