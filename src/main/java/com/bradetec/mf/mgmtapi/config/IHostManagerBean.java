package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractHostManagerBean;

/**
 * A HostManagerBean configuration and the structures inside it.
 */
public interface IHostManagerBean extends IAbstractHostManagerBean
{
}
