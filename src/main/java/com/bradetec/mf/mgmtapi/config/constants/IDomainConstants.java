package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the Domain configuration type.
 */
public interface IDomainConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
