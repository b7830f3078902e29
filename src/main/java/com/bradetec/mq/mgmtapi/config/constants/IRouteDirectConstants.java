package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the RouteDirect configuration type.
 */
public interface IRouteDirectConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
