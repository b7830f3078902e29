package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractLoggerBean;

/**
 * A LoggerBean configuration and the structures inside it.
 */
public interface ILoggerBean extends IAbstractLoggerBean
{
    /**
     * Adds no members. The accessors are declared in the nested types of IAbstractLoggerBean.
     */
    public interface IMetricsCollectionType extends IAbstractLoggerBean.IAbstractMetricsCollectionType
    {
    }

    public interface IComponentCollectionsType extends IAbstractLoggerBean.IAbstractComponentCollectionsType
    {
    }

}
