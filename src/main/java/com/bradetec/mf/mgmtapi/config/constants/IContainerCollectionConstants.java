package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the ContainerCollection configuration type.
 */
public interface IContainerCollectionConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
