package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractAgentManagerBean;

/**
 * A AgentManagerBean configuration and the structures inside it.
 */
public interface IAgentManagerBean extends IAbstractAgentManagerBean
{
    /**
     * Each nested interface only re-exports its generated counterpart under its own name.
     */
    public interface IMetricsCollectionType extends IAbstractAgentManagerBean.IAbstractMetricsCollectionType
    {
    }

    public interface IAMReferences extends IAbstractAgentManagerBean.IAbstractAMReferences
    {
    }

}
