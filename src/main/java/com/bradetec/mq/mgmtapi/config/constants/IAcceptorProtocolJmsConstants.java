package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AcceptorProtocolJms configuration type.
 */
public interface IAcceptorProtocolJmsConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
