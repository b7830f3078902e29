package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IDomainBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractDomainBean;

/**
 * The DomainBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractDomainBean create.
 */
public class DomainBean extends AbstractDomainBean implements IDomainBean
{
    /**
     * Declares no nested types or behaviour. The factory goes unchanged to AbstractDomainBean.
     */
    public DomainBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

}
