package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AcceptorUrlReceive configuration type.
 */
public interface IAcceptorUrlReceiveConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
