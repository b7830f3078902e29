package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the RouteSonic configuration type.
 */
public interface IRouteSonicConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
