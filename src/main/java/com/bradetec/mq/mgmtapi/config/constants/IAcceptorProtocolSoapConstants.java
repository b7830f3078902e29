package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AcceptorProtocolSoap configuration type.
 */
public interface IAcceptorProtocolSoapConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
