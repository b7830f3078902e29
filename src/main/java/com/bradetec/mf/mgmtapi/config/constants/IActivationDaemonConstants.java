package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the ActivationDaemon configuration type.
 */
public interface IActivationDaemonConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
