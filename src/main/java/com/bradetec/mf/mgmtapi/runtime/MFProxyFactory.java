package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.impl.ActivationDaemonProxy;
import com.bradetec.mf.mgmtapi.runtime.impl.AgentManagerProxy;
import com.bradetec.mf.mgmtapi.runtime.impl.AgentProxy;
import com.bradetec.mf.mgmtapi.runtime.impl.CollectionsMonitorProxy;
import com.bradetec.mf.mgmtapi.runtime.impl.DirectoryServiceProxy;
import com.bradetec.mf.mgmtapi.runtime.impl.HostManagerProxy;
import com.bradetec.mf.mgmtapi.runtime.impl.LoggerProxy;

import javax.management.ObjectName;

/**
 * Creates the runtime proxies of the management framework's components. Each proxy calls the
 * MBean of the given name through the given connected client; nothing is checked remotely until
 * the first call, which raises ProxyRuntimeException when no such MBean answers.
 */
public final class MFProxyFactory
{
    /**
     * Holds only static factory methods and is never instantiated.
     */
    private MFProxyFactory()
    {
    }

    /**
     * Every factory method builds a new proxy on each call, so two calls with the same name give
     * two distinct proxies. The factory caches nothing and checks nothing remotely.
     */
    public static IAgentProxy createAgentProxy(JMSConnectorClient connector, ObjectName objectName)
    {
        // The connector and name are passed through unchanged. Any validation of them happens in
        // the proxy's constructor.
        return new AgentProxy(connector, objectName);
    }

    public static IAgentManagerProxy createAgentManagerProxy(JMSConnectorClient connector, ObjectName objectName)
    {
        return new AgentManagerProxy(connector, objectName);
    }

    public static IActivationDaemonProxy createActivationDaemonProxy(JMSConnectorClient connector, ObjectName objectName)
    {
        return new ActivationDaemonProxy(connector, objectName);
    }

    public static ICollectionsMonitorProxy createCollectionsMonitorProxy(JMSConnectorClient connector, ObjectName objectName)
    {
        return new CollectionsMonitorProxy(connector, objectName);
    }

    public static IDirectoryServiceProxy createDirectoryServiceProxy(JMSConnectorClient connector, ObjectName objectName)
    {
        return new DirectoryServiceProxy(connector, objectName);
    }

    public static IHostManagerProxy createHostManagerProxy(JMSConnectorClient connector, ObjectName objectName)
    {
        return new HostManagerProxy(connector, objectName);
    }

    public static ILoggerProxy createLoggerProxy(JMSConnectorClient connector, ObjectName objectName)
    {
        return new LoggerProxy(connector, objectName);
    }
}
