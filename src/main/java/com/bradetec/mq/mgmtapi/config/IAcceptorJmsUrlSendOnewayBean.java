package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorJmsUrlSendOnewayBean;

/**
 * A AcceptorJmsUrlSendOnewayBean configuration and the structures inside it.
 */
public interface IAcceptorJmsUrlSendOnewayBean extends IAbstractAcceptorJmsUrlSendOnewayBean
{
    /**
     * Adds no members; it only names the generated authentication structure outside the gen
     * package.
     */
    public interface IAcceptorDirectAuthenticationType extends IAbstractAcceptorJmsUrlSendOnewayBean.IAbstractAcceptorDirectAuthenticationType
    {
    }

}
