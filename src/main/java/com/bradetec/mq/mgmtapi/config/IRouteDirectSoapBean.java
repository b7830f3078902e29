package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteDirectSoapBean;

/**
 * A RouteDirectSoapBean configuration and the structures inside it.
 */
public interface IRouteDirectSoapBean extends IAbstractRouteDirectSoapBean
{
    /**
     * These nested types add no members. They only re-export the generated content map structures.
     */
    public interface IRoutingDirectContentMapType extends IAbstractRouteDirectSoapBean.IAbstractRoutingDirectContentMapType
    {
    }

    public interface IRoutingDirectContentMapItemType extends IAbstractRouteDirectSoapBean.IAbstractRoutingDirectContentMapItemType
    {
    }

}
