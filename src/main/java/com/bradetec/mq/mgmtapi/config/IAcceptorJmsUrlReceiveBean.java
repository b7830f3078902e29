package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorJmsUrlReceiveBean;

/**
 * A AcceptorJmsUrlReceiveBean configuration and the structures inside it.
 */
public interface IAcceptorJmsUrlReceiveBean extends IAbstractAcceptorJmsUrlReceiveBean
{
    /**
     * Adds no members; it only names the generated authentication structure in this package.
     */
    public interface IAcceptorDirectAuthenticationType extends IAbstractAcceptorJmsUrlReceiveBean.IAbstractAcceptorDirectAuthenticationType
    {
    }

}
