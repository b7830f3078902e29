package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the WSProtocol configuration type.
 */
public interface IWSProtocolConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
