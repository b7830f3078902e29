package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the AuthorizationQop configuration type.
 */
public interface IAuthorizationQopConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
