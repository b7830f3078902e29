package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the DirectoryService configuration type.
 */
public interface IDirectoryServiceConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
