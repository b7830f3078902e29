package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteDirectJmsBean;

/**
 * A RouteDirectJmsBean configuration and the structures inside it.
 */
public interface IRouteDirectJmsBean extends IAbstractRouteDirectJmsBean
{
}
