package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractAuthenticationGroupBean;

/**
 * A AuthenticationGroupBean configuration and the structures inside it.
 */
public interface IAuthenticationGroupBean extends IAbstractAuthenticationGroupBean
{
    /**
     * Each nested interface only re-exports its generated counterpart under the name outside the
     * gen package.
     */
    public interface IGroupMembersType extends IAbstractAuthenticationGroupBean.IAbstractGroupMembersType
    {
    }

    public interface IGroupMemberType extends IAbstractAuthenticationGroupBean.IAbstractGroupMemberType
    {
    }

}
