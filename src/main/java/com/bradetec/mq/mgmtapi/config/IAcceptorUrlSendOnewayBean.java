package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorUrlSendOnewayBean;

/**
 * A AcceptorUrlSendOnewayBean configuration and the structures inside it.
 */
public interface IAcceptorUrlSendOnewayBean extends IAbstractAcceptorUrlSendOnewayBean
{
    /**
     * Adds no members; it only names the generated authentication structure in this package.
     */
    public interface IAcceptorDirectAuthenticationType extends IAbstractAcceptorUrlSendOnewayBean.IAbstractAcceptorDirectAuthenticationType
    {
    }

}
