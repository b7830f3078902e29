package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the Logger configuration type.
 */
public interface ILoggerConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
