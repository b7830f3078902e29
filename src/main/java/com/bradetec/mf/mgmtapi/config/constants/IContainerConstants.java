package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the Container configuration type.
 */
public interface IContainerConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
