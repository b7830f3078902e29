/*
 * Abstract routing-target factory that builds HttpRemoteBroker instances only for connections
 * whose route type matches its own. For each one it looks up per-node settings by routing node
 * name from an HttpConfigManager created over the given properties with "OUTBOUND" and the
 * protocol, and has the subclass's createHandler build the outbound handler. A route-type
 * mismatch, or a ConfigurationException or HttpServiceException from handler creation, makes
 * create return null.
 */
package com.bradetec.net.http;

import java.util.Properties;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.gr.RouterManager;
import progress.message.gr.RoutingTargetFactory;

public abstract class HttpRemoteBrokerFactory extends RoutingTargetFactory
{
    private int m_routeType;
    private String m_name = null;
    private String m_protocol = null;
    private HttpConfigManager m_configMgr = null;
    private Object _configsync = new Object();
    private Properties m_properties = null;


    public HttpRemoteBrokerFactory(
            RouterManager rmg,
            AgentRegistrar reg,
            RoutingTargetFactory next,
            int routeType,
            String protocol,
            Properties properties)
    {
        // The superclass receives null properties; the properties are kept here for the config
        // manager instead.
        super(rmg, reg,(Properties) null, next);
        m_routeType = routeType;
        m_protocol = protocol;
        m_properties = properties;

        synchronized(_configsync) {
            if(Config.DS_DEBUG) System.out.println("HttpRemoteBrokerFactory.ctor: m_configMgr = "+m_configMgr);
            // The field is always null at this point of the constructor, so the manager is always
            // created here.
            if(m_configMgr == null)
                m_configMgr = new HttpConfigManager(m_properties, "OUTBOUND", m_protocol);
        }

    }
    
    
    @Override
	protected IRemoteBroker create(RoutingConnectionInfo connectInfo, String pendingQueueName) {
        if (connectInfo.getRouteType() != m_routeType) {
            return null;
        }

        // Re-checked under _configsync so a manager is created if the field is found null.
        if(m_configMgr == null) {
            synchronized(_configsync) {
               if(m_configMgr == null)
                  m_configMgr = new HttpConfigManager(m_properties, "OUTBOUND", m_protocol);
            }
         }

        HttpConfigInfo config = m_configMgr.getByName(connectInfo.getRoutingNodeName());

        try {
            HttpOutboundHandler handler = createHandler(connectInfo, config);
            // pendingQueueName is passed through unchanged; HttpRemoteBroker needs it non-null.
            return new HttpRemoteBroker(m_routerManager, connectInfo, pendingQueueName, handler);
        }
        catch (ConfigurationException e) {
            return null;
        }
        catch (HttpServiceException e) {
            return null;
        }

    }

    public abstract HttpOutboundHandler createHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config)
    throws ConfigurationException, HttpServiceException;
    
    public HttpConfigManager getConfigManager()
    {    	
    	return m_configMgr;
    }
    
    public String getProtocol()
    {
    	return m_protocol;
    }
    
    public int getRouteType()
    {
    	return m_routeType;
    }
}
