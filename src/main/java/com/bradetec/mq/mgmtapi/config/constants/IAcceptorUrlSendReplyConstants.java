package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AcceptorUrlSendReply configuration type.
 */
public interface IAcceptorUrlSendReplyConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
