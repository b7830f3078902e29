package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorJmsUrlSendReplyBean;

/**
 * A AcceptorJmsUrlSendReplyBean configuration and the structures inside it.
 */
public interface IAcceptorJmsUrlSendReplyBean extends IAbstractAcceptorJmsUrlSendReplyBean
{
    /**
     * Adds no members; it only names the generated authentication structure in this package.
     */
    public interface IAcceptorDirectAuthenticationType extends IAbstractAcceptorJmsUrlSendReplyBean.IAbstractAcceptorDirectAuthenticationType
    {
    }

}
