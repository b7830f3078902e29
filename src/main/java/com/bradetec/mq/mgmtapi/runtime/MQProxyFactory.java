package com.bradetec.mq.mgmtapi.runtime;

import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mq.mgmtapi.runtime.impl.BrokerProxy;

import javax.management.ObjectName;

/**
 * Creates the runtime proxies of the messaging components. The proxy calls the MBean of the given
 * name through the given connected client; a name no broker is registered under shows at the
 * first call, as ProxyRuntimeException.
 */
public final class MQProxyFactory
{
    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private MQProxyFactory()
    {
    }

    public static IBrokerProxy createBrokerProxy(JMSConnectorClient connector, ObjectName objectName)
    {
        // Every call builds a new proxy, and nothing is cached or shared between callers.
        return new BrokerProxy(connector, objectName);
    }
}
