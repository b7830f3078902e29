package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the RouteDirectWS configuration type.
 */
public interface IRouteDirectWSConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
