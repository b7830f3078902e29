package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AcceptorUrlSendOneway configuration type.
 */
public interface IAcceptorUrlSendOnewayConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
