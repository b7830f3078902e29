package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AcceptorTcps configuration type.
 */
public interface IAcceptorTcpsConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
