package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAuthorizationPolicyBean;

/**
 * A AuthorizationPolicyBean configuration and the structures inside it.
 */
public interface IAuthorizationPolicyBean extends IAbstractAuthorizationPolicyBean
{
}
