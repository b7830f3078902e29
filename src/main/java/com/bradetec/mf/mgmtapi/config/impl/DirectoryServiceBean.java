package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractDirectoryServiceBean;

/**
 * The DirectoryServiceBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractDirectoryServiceBean create.
 */
public class DirectoryServiceBean extends AbstractDirectoryServiceBean implements IDirectoryServiceBean
{
    /**
     * Only forwards the factory. All accessors are inherited from AbstractDirectoryServiceBean.
     */
    public DirectoryServiceBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    public static class ReplicationParametersType extends AbstractReplicationParametersType implements IReplicationParametersType
    {
        public ReplicationParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    /**
     * A separate type from BackupDirectoryServiceBean.DsReferencesType. The unimported base and
     * interface names bind through this bean's inherited member types.
     */
    public static class DsReferencesType extends AbstractDsReferencesType implements IDsReferencesType
    {
        public DsReferencesType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    /**
     * Each nested class here is static and passes its three arguments unchanged to its base
     * constructor. A MgmtException from that constructor reaches the caller.
     */
    public static class StorageType extends AbstractStorageType implements IStorageType
    {
        public StorageType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class SslParametersType extends AbstractSslParametersType implements ISslParametersType
    {
        public SslParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

}
