package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

/**
 * The HTTP proxy of a route or of the HTTP tunnelling client, as the broker's configuration
 * gives it: the same thing as the tunnelling client's
 * progress.message.net.http.client.tunnel.HttpProxyConfig, under the name the broker's
 * configuration code uses.
 */
public class HttpProxyConfig extends progress.message.net.http.client.tunnel.HttpProxyConfig
{
    /**
     * Every constructor only passes its arguments to the tunnelling client's class, which does any
     * parsing and validation.
     */
    public HttpProxyConfig(String proxyUrl, String userName, String password)
    {
        super(proxyUrl, userName, password);
    }

    public HttpProxyConfig(String protocol, String host, int port, String userName, String password)
    {
        super(protocol, host, port, userName, password);
    }

    public HttpProxyConfig(IAttributeSet attributes)
    {
        super(attributes);
    }

    /**
     * A NotModifiedAttException from the superclass constructor goes on to the caller.
     */
    public HttpProxyConfig(IDeltaAttributeSet delta) throws NotModifiedAttException
    {
        super(delta);
    }
}
