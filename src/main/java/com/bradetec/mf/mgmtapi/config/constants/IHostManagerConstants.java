package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the HostManager configuration type.
 */
public interface IHostManagerConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
