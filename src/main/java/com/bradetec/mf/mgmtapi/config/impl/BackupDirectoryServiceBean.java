package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IBackupDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractBackupDirectoryServiceBean;

/**
 * The BackupDirectoryServiceBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractBackupDirectoryServiceBean create.
 */
public class BackupDirectoryServiceBean extends AbstractBackupDirectoryServiceBean implements IBackupDirectoryServiceBean
{
    /**
     * Only forwards the factory. All accessors are inherited from
     * AbstractBackupDirectoryServiceBean.
     */
    public BackupDirectoryServiceBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * A separate type from DirectoryServiceBean.DsReferencesType, since its base class and
     * interface resolve through this bean's own inherited member types.
     */
    public static class DsReferencesType extends AbstractDsReferencesType implements IDsReferencesType
    {
        public DsReferencesType(IMgmtBase parentElement, String elementKey, boolean isNew) throws MgmtException
        {
            super(parentElement, elementKey, isNew);
        }
    }

}
