package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractRoutesBean;

/**
 * A RoutesBean configuration and the structures inside it.
 */
public interface IRoutesBean extends IAbstractRoutesBean
{
    /**
     * Adds no members; it only names the generated routing map structure.
     */
    public interface IRoutingMapType extends IAbstractRoutesBean.IAbstractRoutingMapType
    {
    }

}
