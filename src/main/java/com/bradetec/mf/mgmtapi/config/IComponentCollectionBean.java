package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractComponentCollectionBean;

/**
 * A ComponentCollectionBean configuration and the structures inside it.
 */
public interface IComponentCollectionBean extends IAbstractComponentCollectionBean
{
    /**
     * Each nested interface only re-exports its generated counterpart under the name outside the
     * gen package, adding no members of its own. The structure comes from the generated
     * interfaces.
     */
    public interface INotifListType extends IAbstractComponentCollectionBean.IAbstractNotifListType
    {
    }

    public interface IComponentsSet extends IAbstractComponentCollectionBean.IAbstractComponentsSet
    {
    }

    public interface IMonitorsSet extends IAbstractComponentCollectionBean.IAbstractMonitorsSet
    {
    }

    public interface IMetricListType extends IAbstractComponentCollectionBean.IAbstractMetricListType
    {
    }

    public interface IComponent extends IAbstractComponentCollectionBean.IAbstractComponent
    {
    }

    public interface IMonitorType extends IAbstractComponentCollectionBean.IAbstractMonitorType
    {
    }

    public interface INotifList extends IAbstractComponentCollectionBean.IAbstractNotifList
    {
    }

}
