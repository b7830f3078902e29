package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationGroupBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractAuthenticationGroupBean;

/**
 * The AuthenticationGroupBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractAuthenticationGroupBean create.
 */
public class AuthenticationGroupBean extends AbstractAuthenticationGroupBean implements IAuthenticationGroupBean
{
    /**
     * Only forwards the factory. Every accessor comes from AbstractAuthenticationGroupBean.
     */
    public AuthenticationGroupBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * GroupMembersType and GroupMemberType differ only by the plural, and each binds to its own
     * inherited base class and interface.
     */
    public static class GroupMembersType extends AbstractGroupMembersType implements IGroupMembersType
    {
        public GroupMembersType(IMgmtBase parentElement, String elementKey, boolean isNew) throws MgmtException
        {
            super(parentElement, elementKey, isNew);
        }
    }

    /**
     * Static, so it needs no enclosing bean instance. A MgmtException from the base constructor
     * propagates unchanged.
     */
    public static class GroupMemberType extends AbstractGroupMemberType implements IGroupMemberType
    {
        public GroupMemberType(IMgmtBase parentElement, String elementKey, boolean isNew) throws MgmtException
        {
            super(parentElement, elementKey, isNew);
        }
    }

}
