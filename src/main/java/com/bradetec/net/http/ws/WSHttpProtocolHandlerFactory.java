package com.bradetec.net.http.ws;

import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpProtocolHandler;
import com.bradetec.net.http.HttpProtocolHandlerFactory;

import java.util.Properties;

import progress.message.net.http.server.HttpXProtocolHandlerFactory;

/**
 * Inbound factory of the web-service (WS) HTTP protocol, loaded by name by the HTTP connection
 * handler.
 */
public class WSHttpProtocolHandlerFactory extends HttpProtocolHandlerFactory
{
    public WSHttpProtocolHandlerFactory(Properties properties, HttpXProtocolHandlerFactory next)
    {
        // This differs from the SOAP factory only in the name "WS" and in the handler class it
        // creates.
        super(next, "WS", properties);
    }

    public HttpProtocolHandler createHandler(HttpConfigInfo configInfo)
    {
        return new WSHttpProtocolHandler(configInfo);
    }
}
