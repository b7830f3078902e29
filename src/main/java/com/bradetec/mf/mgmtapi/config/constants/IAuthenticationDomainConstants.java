package com.bradetec.mf.mgmtapi.config.constants;


/**
 * Constants of the AuthenticationDomain configuration type.
 */
public interface IAuthenticationDomainConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
