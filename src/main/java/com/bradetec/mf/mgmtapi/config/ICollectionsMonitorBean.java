package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractCollectionsMonitorBean;

/**
 * A CollectionsMonitorBean configuration and the structures inside it.
 */
public interface ICollectionsMonitorBean extends IAbstractCollectionsMonitorBean
{
    /**
     * Each nested interface only re-exports its generated counterpart under the name outside the
     * gen package, adding no members.
     */
    public interface IMetricsCollectionType extends IAbstractCollectionsMonitorBean.IAbstractMetricsCollectionType
    {
    }

    public interface ICollectionList extends IAbstractCollectionsMonitorBean.IAbstractCollectionList
    {
    }

    public interface IJdbcStorageType extends IAbstractCollectionsMonitorBean.IAbstractJdbcStorageType
    {
    }

    public interface IFsStorageType extends IAbstractCollectionsMonitorBean.IAbstractFsStorageType
    {
    }

}
