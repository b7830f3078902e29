package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AuthorizationPolicy configuration type.
 */
public interface IAuthorizationPolicyConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
