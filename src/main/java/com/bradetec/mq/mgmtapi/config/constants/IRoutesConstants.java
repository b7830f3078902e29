package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the Routes configuration type.
 */
public interface IRoutesConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
