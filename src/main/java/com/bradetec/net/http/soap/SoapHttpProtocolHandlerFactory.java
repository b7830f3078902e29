package com.bradetec.net.http.soap;

import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpProtocolHandler;
import com.bradetec.net.http.HttpProtocolHandlerFactory;

import java.util.Properties;

import progress.message.net.http.server.HttpXProtocolHandlerFactory;

/**
 * Inbound factory of the SOAP HTTP protocol (the default DIRECT_FACTORY of SOAP URL maps),
 * loaded by name by the HTTP connection handler.
 */
public class SoapHttpProtocolHandlerFactory extends HttpProtocolHandlerFactory
{
    /**
     * The factory is loaded by name, so nothing checks this constructor at compile time; keep its
     * parameters and their order.
     */
    public SoapHttpProtocolHandlerFactory(Properties properties, HttpXProtocolHandlerFactory next)
    {
        super(next, "SOAP", properties);
    }

    public HttpProtocolHandler createHandler(HttpConfigInfo configInfo)
    {
        return new SoapHttpProtocolHandler(configInfo);
    }
}
