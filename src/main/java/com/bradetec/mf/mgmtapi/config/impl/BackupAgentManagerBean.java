package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IBackupAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractBackupAgentManagerBean;

/**
 * The BackupAgentManagerBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractBackupAgentManagerBean create.
 */
public class BackupAgentManagerBean extends AbstractBackupAgentManagerBean implements IBackupAgentManagerBean
{
    /**
     * Only forwards the factory. All accessors are inherited from AbstractBackupAgentManagerBean.
     */
    public BackupAgentManagerBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * A separate type from AgentManagerBean.AMReferences. Its base class and interface resolve
     * through this bean's own generated base or interface.
     */
    public static class AMReferences extends AbstractAMReferences implements IAMReferences
    {
        public AMReferences(IMgmtBase parentElement, String elementKey, boolean isNew) throws MgmtException
        {
            super(parentElement, elementKey, isNew);
        }
    }

}
