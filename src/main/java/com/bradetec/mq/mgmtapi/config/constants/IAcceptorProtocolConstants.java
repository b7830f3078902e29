package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AcceptorProtocol configuration type.
 */
public interface IAcceptorProtocolConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
