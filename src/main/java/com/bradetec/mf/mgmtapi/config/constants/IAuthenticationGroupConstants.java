package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the AuthenticationGroup configuration type.
 */
public interface IAuthenticationGroupConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
