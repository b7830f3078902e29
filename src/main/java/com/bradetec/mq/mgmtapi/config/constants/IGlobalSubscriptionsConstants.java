package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the GlobalSubscriptions configuration type.
 */
public interface IGlobalSubscriptionsConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
