package com.bradetec.ma.mgmtapi.config;

import java.util.List;

/**
 * A management object over a map of named entries inside a configuration.
 */
public interface IMgmtMapBase extends IMgmtSubBeanBase
{
    public List getKeyNames() throws MgmtException;

    /**
     * A management object value is stored as its config bean, list or map.
     */
    public void add(String key, Object value) throws MgmtException;

    public void delete(String key) throws MgmtException;
}
