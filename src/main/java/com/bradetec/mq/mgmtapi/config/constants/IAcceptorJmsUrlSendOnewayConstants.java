package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AcceptorJmsUrlSendOneway configuration type.
 */
public interface IAcceptorJmsUrlSendOnewayConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
