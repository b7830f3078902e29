package com.bradetec.net.http.jms;

import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpProtocolHandler;
import com.bradetec.net.http.HttpProtocolHandlerFactory;

import java.util.Properties;

import progress.message.net.http.server.HttpXProtocolHandlerFactory;

/**
 * Inbound factory of the HTTP-for-JMS protocol (X-JMS-* headers), loaded by name by the HTTP
 * connection handler.
 */
public class JmsHttpProtocolHandlerFactory extends HttpProtocolHandlerFactory
{
    public JmsHttpProtocolHandlerFactory(Properties properties, HttpXProtocolHandlerFactory next)
    {
        super(next, "JMS", properties);
    }

    public HttpProtocolHandler createHandler(HttpConfigInfo configInfo)
    {
        return new JmsHttpProtocolHandler(configInfo);
    }
}
