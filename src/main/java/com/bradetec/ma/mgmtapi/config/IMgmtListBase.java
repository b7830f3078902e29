package com.bradetec.ma.mgmtapi.config;

/**
 * A management object over a list of entries inside a configuration.
 */
public interface IMgmtListBase extends IMgmtSubBeanBase
{
    public int getCount() throws MgmtException;

    public void add(Object value) throws MgmtException;

    public void insert(int pos, Object value) throws MgmtException;

    public void delete(int pos) throws MgmtException;
}
