package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractGenericComponentBean;

/**
 * A GenericComponentBean configuration and the structures inside it.
 */
public interface IGenericComponentBean extends IAbstractGenericComponentBean
{
}
