package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the AuthenticationUser configuration type.
 */
public interface IAuthenticationUserConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
