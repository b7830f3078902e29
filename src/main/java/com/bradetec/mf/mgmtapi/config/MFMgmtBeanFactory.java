package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.AbstractMFMgmtBeanFactory;

/**
 * The factory of the management framework's configuration beans (domain, containers, directory
 * service, agent manager, ...). Connect it, create or load beans, save them and commit.
 */
public class MFMgmtBeanFactory extends AbstractMFMgmtBeanFactory
{
    /**
     * All behaviour is inherited from AbstractMFMgmtBeanFactory. This class adds no state of its
     * own.
     */
    public MFMgmtBeanFactory()
    {
        super();
    }
}
