package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AcceptorJmsUrlSendReply configuration type.
 */
public interface IAcceptorJmsUrlSendReplyConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
