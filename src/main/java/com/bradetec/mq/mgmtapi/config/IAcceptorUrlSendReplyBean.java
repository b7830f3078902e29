package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorUrlSendReplyBean;

/**
 * A AcceptorUrlSendReplyBean configuration and the structures inside it.
 */
public interface IAcceptorUrlSendReplyBean extends IAbstractAcceptorUrlSendReplyBean
{
    /**
     * Adds no members; it only names the generated authentication structure in this package.
     */
    public interface IAcceptorDirectAuthenticationType extends IAbstractAcceptorUrlSendReplyBean.IAbstractAcceptorDirectAuthenticationType
    {
    }

}
