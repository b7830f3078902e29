package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AcceptorDirect configuration type.
 */
public interface IAcceptorDirectConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
