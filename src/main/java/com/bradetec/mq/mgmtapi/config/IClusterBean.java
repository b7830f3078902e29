package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractClusterBean;

/**
 * A ClusterBean configuration and the structures inside it.
 */
public interface IClusterBean extends IAbstractClusterBean
{
    /**
     * These nested types add no members; they only name the generated cluster structures.
     */
    public interface IClusterMembers extends IAbstractClusterBean.IAbstractClusterMembers
    {
    }

    public interface IClusterReferencesType extends IAbstractClusterBean.IAbstractClusterReferencesType
    {
    }

}
