package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpProtocolHandler;
import com.bradetec.net.http.HttpProtocolHandlerFactory;

import java.util.Properties;

import progress.message.net.http.server.HttpXProtocolHandlerFactory;

/**
 * Inbound factory of the HTTP direct protocol (the default DIRECT_FACTORY of direct URL maps),
 * loaded by name by the HTTP connection handler.
 */
public class DirectHttpProtocolHandlerFactory extends HttpProtocolHandlerFactory
{
    public DirectHttpProtocolHandlerFactory(Properties properties, HttpXProtocolHandlerFactory next)
    {
        // The "DIRECT" protocol name goes to the superclass; the JMS factory passes "JMS" the same
        // way.
        super(next, "DIRECT", properties);
    }

    /**
     * Builds a new handler for each configuration it is given.
     */
    public HttpProtocolHandler createHandler(HttpConfigInfo configInfo)
    {
        return new DirectHttpProtocolHandler(configInfo);
    }
}
