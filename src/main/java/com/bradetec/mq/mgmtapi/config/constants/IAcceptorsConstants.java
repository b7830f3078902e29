package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the Acceptors configuration type.
 */
public interface IAcceptorsConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
