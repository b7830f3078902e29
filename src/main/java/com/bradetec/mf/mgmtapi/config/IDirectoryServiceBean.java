package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractDirectoryServiceBean;

/**
 * A DirectoryServiceBean configuration and the structures inside it.
 */
public interface IDirectoryServiceBean extends IAbstractDirectoryServiceBean
{
    /**
     * The nested types here are empty extensions. Every accessor is declared in
     * IAbstractDirectoryServiceBean.
     */
    public interface IReplicationParametersType extends IAbstractDirectoryServiceBean.IAbstractReplicationParametersType
    {
    }

    public interface IDsReferencesType extends IAbstractDirectoryServiceBean.IAbstractDsReferencesType
    {
    }

    public interface IStorageType extends IAbstractDirectoryServiceBean.IAbstractStorageType
    {
    }

    public interface ISslParametersType extends IAbstractDirectoryServiceBean.IAbstractSslParametersType
    {
    }

}
