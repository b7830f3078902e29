package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationUserBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractAuthenticationUserBean;

/**
 * The AuthenticationUserBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractAuthenticationUserBean create.
 */
public class AuthenticationUserBean extends AbstractAuthenticationUserBean implements IAuthenticationUserBean
{
    /**
     * Declares no nested types and no behaviour. The factory goes unchanged to
     * AbstractAuthenticationUserBean.
     */
    public AuthenticationUserBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

}
