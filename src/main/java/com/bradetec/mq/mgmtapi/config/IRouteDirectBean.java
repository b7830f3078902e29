package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteDirectBean;

/**
 * A RouteDirectBean configuration and the structures inside it.
 */
public interface IRouteDirectBean extends IAbstractRouteDirectBean
{
    /**
     * These nested types add no members. They only name the generated content map structures.
     */
    public interface IRoutingDirectContentMapType extends IAbstractRouteDirectBean.IAbstractRoutingDirectContentMapType
    {
    }

    public interface IRoutingDirectContentMapItemType extends IAbstractRouteDirectBean.IAbstractRoutingDirectContentMapItemType
    {
    }

}
