package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AcceptorTunneling configuration type.
 */
public interface IAcceptorTunnelingConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
