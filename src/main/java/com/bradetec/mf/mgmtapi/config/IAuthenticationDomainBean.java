package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractAuthenticationDomainBean;

/**
 * A AuthenticationDomainBean configuration and the structures inside it.
 */
public interface IAuthenticationDomainBean extends IAbstractAuthenticationDomainBean
{
    /**
     * Each nested interface only re-exports its generated counterpart under the name outside the
     * gen package.
     */
    public interface IGroupMapType extends IAbstractAuthenticationDomainBean.IAbstractGroupMapType
    {
    }

    public interface IConnectionParamMap extends IAbstractAuthenticationDomainBean.IAbstractConnectionParamMap
    {
    }

}
