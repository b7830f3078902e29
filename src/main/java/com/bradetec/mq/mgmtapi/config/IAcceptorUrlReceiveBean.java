package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorUrlReceiveBean;

/**
 * A AcceptorUrlReceiveBean configuration and the structures inside it.
 */
public interface IAcceptorUrlReceiveBean extends IAbstractAcceptorUrlReceiveBean
{
    /**
     * Adds no members; it only names the generated authentication structure in this package.
     */
    public interface IAcceptorDirectAuthenticationType extends IAbstractAcceptorUrlReceiveBean.IAbstractAcceptorDirectAuthenticationType
    {
    }

}
