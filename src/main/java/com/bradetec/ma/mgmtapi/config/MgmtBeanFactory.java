package com.bradetec.ma.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.impl.AbstractMgmtBeanFactory;

/**
 * The base of the typed bean factories: a connection to the domain's configuration (online or
 * to a ds.xml offline), transactions, folders, and the registry of bean classes per config type.
 */
public class MgmtBeanFactory extends AbstractMgmtBeanFactory
{
    /**
     * Adds nothing of its own. The connection, transactions and type registry come from
     * AbstractMgmtBeanFactory.
     */
    public MgmtBeanFactory()
    {
        super();
    }
}
