package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the CollectionsMonitor configuration type.
 */
public interface ICollectionsMonitorConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
