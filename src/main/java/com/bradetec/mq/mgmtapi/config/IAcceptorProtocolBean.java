package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorProtocolBean;

/**
 * A AcceptorProtocolBean configuration and the structures inside it.
 */
public interface IAcceptorProtocolBean extends IAbstractAcceptorProtocolBean
{
    /**
     * The three nested types add no members. They re-export the generated content and URL map
     * structures under this bean.
     */
    public interface IAcceptorDirectContentMapType extends IAbstractAcceptorProtocolBean.IAbstractAcceptorDirectContentMapType
    {
    }

    public interface IHttpDirectURLMapType extends IAbstractAcceptorProtocolBean.IAbstractHttpDirectURLMapType
    {
    }

    public interface IAcceptorDirectContentMapItemType extends IAbstractAcceptorProtocolBean.IAbstractAcceptorDirectContentMapItemType
    {
    }

}
