package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IGenericComponentBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractGenericComponentBean;

/**
 * The GenericComponentBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractGenericComponentBean create.
 */
public class GenericComponentBean extends AbstractGenericComponentBean implements IGenericComponentBean
{
    /**
     * Declares no nested types or behaviour. The factory goes unchanged to
     * AbstractGenericComponentBean.
     */
    public GenericComponentBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

}
