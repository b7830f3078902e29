package com.bradetec.net.http.soap;

import com.bradetec.net.http.ConfigurationException;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpRemoteBrokerFactory;
import com.bradetec.net.http.HttpServiceException;

import java.util.Properties;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.gr.RouterManager;
import progress.message.gr.RoutingTargetFactory;

/**
 * Outbound factory of SOAP HTTP routes, loaded by name by the routing manager.
 */
public class SoapHttpRemoteBrokerFactory extends HttpRemoteBrokerFactory
{
    public SoapHttpRemoteBrokerFactory(RouterManager rmg, AgentRegistrar reg, Properties properties, RoutingTargetFactory next)
    {
        // The route type and the name "SOAP" tie this factory to SOAP routes; the WS factory
        // passes ROUTE_TYPE_WS and "WS" to the same superclass.
        super(rmg, reg, next, RoutingConnectionInfo.ROUTE_TYPE_SOAP, "SOAP", properties);
    }

    /**
     * Creates a new outbound handler for each route's connection info. Construction can fail with
     * either of the declared exceptions.
     */
    public HttpOutboundHandler createHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config)
        throws ConfigurationException, HttpServiceException
    {
        return new SoapHttpOutboundHandler(connectInfo, config);
    }
}
