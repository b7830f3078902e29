package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the ComponentCollection configuration type.
 */
public interface IComponentCollectionConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
