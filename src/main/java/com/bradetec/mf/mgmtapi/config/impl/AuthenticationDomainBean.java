package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractAuthenticationDomainBean;

/**
 * The AuthenticationDomainBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractAuthenticationDomainBean create.
 */
public class AuthenticationDomainBean extends AbstractAuthenticationDomainBean implements IAuthenticationDomainBean
{
    /**
     * Only forwards the factory. All attribute access is inherited from
     * AbstractAuthenticationDomainBean.
     */
    public AuthenticationDomainBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * Its base class and interface are member types inherited from this bean's generated base or
     * interface, not imported ones.
     */
    public static class GroupMapType extends AbstractGroupMapType implements IGroupMapType
    {
        public GroupMapType(IMgmtBase parentElement, String elementKey, boolean isNew) throws MgmtException
        {
            super(parentElement, elementKey, isNew);
        }
    }

    /**
     * Static, so it needs no enclosing bean instance. Any MgmtException from the base constructor
     * reaches the caller unchanged.
     */
    public static class ConnectionParamMap extends AbstractConnectionParamMap implements IConnectionParamMap
    {
        public ConnectionParamMap(IMgmtBase parentElement, String elementKey, boolean isNew) throws MgmtException
        {
            super(parentElement, elementKey, isNew);
        }
    }

}
