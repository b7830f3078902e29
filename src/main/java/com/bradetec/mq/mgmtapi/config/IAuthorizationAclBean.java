package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAuthorizationAclBean;

/**
 * A AuthorizationAclBean configuration and the structures inside it.
 */
public interface IAuthorizationAclBean extends IAbstractAuthorizationAclBean
{
}
