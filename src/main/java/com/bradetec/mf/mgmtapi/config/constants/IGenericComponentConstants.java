package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the GenericComponent configuration type.
 */
public interface IGenericComponentConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
