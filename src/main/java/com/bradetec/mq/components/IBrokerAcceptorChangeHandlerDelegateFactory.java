package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IElement;

import java.util.List;

/**
 * Creates the change handlers a BrokerAcceptorChangeDelegator hands the broker reference and
 * acceptor changes to.
 */
public interface IBrokerAcceptorChangeHandlerDelegateFactory
{
    /**
     * Every method returns a raw List. The implementation and the delegator that uses the list
     * agree on its element type.
     */
    public List createBrokerReferencesChangeHandlerDelegates(IComponentContext context,
                                                             IElement primarybce,
                                                             String bname);

    /**
     * isPrimary and configElemName let the delegates tell which broker configuration element the
     * acceptor changes belong to.
     */
    public List createAcceptorsChangeHandlerDelegates(IComponentContext context,
                                                      IElement primarybce,
                                                      String bname,
                                                      boolean isPrimary,
                                                      String configElemName);

    public List createAcceptorChangeHandlerDelegates(IComponentContext context,
                                                     IElement primarybce,
                                                     String bname,
                                                     boolean isPrimary,
                                                     String configElemName);
}
