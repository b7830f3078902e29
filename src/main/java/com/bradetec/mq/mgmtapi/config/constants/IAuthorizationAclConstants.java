package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AuthorizationAcl configuration type.
 */
public interface IAuthorizationAclConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
