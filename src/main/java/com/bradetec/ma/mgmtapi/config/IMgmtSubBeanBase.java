package com.bradetec.ma.mgmtapi.config;

/**
 * A management object over a structure inside a configuration.
 */
public interface IMgmtSubBeanBase extends IMgmtBase
{
}
