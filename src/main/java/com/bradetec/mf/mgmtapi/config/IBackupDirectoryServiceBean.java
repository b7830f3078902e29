package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractBackupDirectoryServiceBean;

/**
 * A BackupDirectoryServiceBean configuration and the structures inside it.
 */
public interface IBackupDirectoryServiceBean extends IAbstractBackupDirectoryServiceBean
{
    /**
     * Only re-exports the generated counterpart under its own name.
     */
    public interface IDsReferencesType extends IAbstractBackupDirectoryServiceBean.IAbstractDsReferencesType
    {
    }

}
