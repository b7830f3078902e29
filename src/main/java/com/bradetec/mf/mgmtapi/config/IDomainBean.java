package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractDomainBean;

/**
 * A DomainBean configuration and the structures inside it.
 */
public interface IDomainBean extends IAbstractDomainBean
{
}
