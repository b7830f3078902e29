package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AcceptorJmsUrlReceive configuration type.
 */
public interface IAcceptorJmsUrlReceiveConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
