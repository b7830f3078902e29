package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorProtocolJmsBean;

/**
 * A AcceptorProtocolJmsBean configuration and the structures inside it.
 */
public interface IAcceptorProtocolJmsBean extends IAbstractAcceptorProtocolJmsBean
{
    /**
     * The three nested types add no members. They re-export the generated content and URL map
     * structures under this bean.
     */
    public interface IAcceptorDirectContentMapType extends IAbstractAcceptorProtocolJmsBean.IAbstractAcceptorDirectContentMapType
    {
    }

    public interface IHttpDirectURLMapType extends IAbstractAcceptorProtocolJmsBean.IAbstractHttpDirectURLMapType
    {
    }

    public interface IAcceptorDirectContentMapItemType extends IAbstractAcceptorProtocolJmsBean.IAbstractAcceptorDirectContentMapItemType
    {
    }

}
