package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAuthorizationQopBean;

/**
 * A AuthorizationQopBean configuration and the structures inside it.
 */
public interface IAuthorizationQopBean extends IAbstractAuthorizationQopBean
{
}
