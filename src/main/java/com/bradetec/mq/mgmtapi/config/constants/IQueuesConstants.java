package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the Queues configuration type.
 */
public interface IQueuesConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
