package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractBackupAgentManagerBean;

/**
 * A BackupAgentManagerBean configuration and the structures inside it.
 */
public interface IBackupAgentManagerBean extends IAbstractBackupAgentManagerBean
{
    /**
     * Only re-exports the generated counterpart under its own name.
     */
    public interface IAMReferences extends IAbstractBackupAgentManagerBean.IAbstractAMReferences
    {
    }

}
