package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the RouteDirectSoap configuration type.
 */
public interface IRouteDirectSoapConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
