package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractWSProtocolBean;

/**
 * A WSProtocolBean configuration and the structures inside it.
 */
public interface IWSProtocolBean extends IAbstractWSProtocolBean
{
    /**
     * These nested types add no members. They only re-export the generated content and URL map
     * structures.
     */
    public interface IWsProtocolContentMapType extends IAbstractWSProtocolBean.IAbstractWsProtocolContentMapType
    {
    }

    public interface IWsProtocolURLMapType extends IAbstractWSProtocolBean.IAbstractWsProtocolURLMapType
    {
    }

    public interface IWsContentMapItemType extends IAbstractWSProtocolBean.IAbstractWsContentMapItemType
    {
    }

}
