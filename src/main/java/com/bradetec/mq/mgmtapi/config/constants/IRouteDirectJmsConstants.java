package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the RouteDirectJms configuration type.
 */
public interface IRouteDirectJmsConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
