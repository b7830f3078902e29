package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractAuthenticationUserBean;

/**
 * A AuthenticationUserBean configuration and the structures inside it.
 */
public interface IAuthenticationUserBean extends IAbstractAuthenticationUserBean
{
}
