package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorProtocolSoapBean;

/**
 * A AcceptorProtocolSoapBean configuration and the structures inside it.
 */
public interface IAcceptorProtocolSoapBean extends IAbstractAcceptorProtocolSoapBean
{
    /**
     * The three nested types add no members. They re-export the generated content and URL map
     * structures under this bean.
     */
    public interface IAcceptorDirectContentMapType extends IAbstractAcceptorProtocolSoapBean.IAbstractAcceptorDirectContentMapType
    {
    }

    public interface IHttpDirectURLMapType extends IAbstractAcceptorProtocolSoapBean.IAbstractHttpDirectURLMapType
    {
    }

    public interface IAcceptorDirectContentMapItemType extends IAbstractAcceptorProtocolSoapBean.IAbstractAcceptorDirectContentMapItemType
    {
    }

}
