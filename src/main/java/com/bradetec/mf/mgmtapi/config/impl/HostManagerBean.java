package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IHostManagerBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractHostManagerBean;

/**
 * The HostManagerBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractHostManagerBean create.
 */
public class HostManagerBean extends AbstractHostManagerBean implements IHostManagerBean
{
    /**
     * Declares no nested types or behaviour. The factory goes unchanged to
     * AbstractHostManagerBean.
     */
    public HostManagerBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

}
