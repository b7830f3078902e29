package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteSonicBean;

/**
 * A RouteSonicBean configuration and the structures inside it.
 */
public interface IRouteSonicBean extends IAbstractRouteSonicBean
{
}
