package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteDirectWSBean;

/**
 * A RouteDirectWSBean configuration and the structures inside it.
 */
public interface IRouteDirectWSBean extends IAbstractRouteDirectWSBean
{
    /**
     * These nested types add no members. They only re-export the generated security, credentials,
     * content map and reliable messaging structures.
     */
    public interface IWssType extends IAbstractRouteDirectWSBean.IAbstractWssType
    {
    }

    public interface IRoutingDirectContentMapType extends IAbstractRouteDirectWSBean.IAbstractRoutingDirectContentMapType
    {
    }

    public interface ICredentialsType extends IAbstractRouteDirectWSBean.IAbstractCredentialsType
    {
    }

    public interface IRoutingDirectContentMapItemType extends IAbstractRouteDirectWSBean.IAbstractRoutingDirectContentMapItemType
    {
    }

    public interface IWsrmType extends IAbstractRouteDirectWSBean.IAbstractWsrmType
    {
    }

}
