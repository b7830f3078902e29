package com.bradetec.net.http.ws;

import com.bradetec.net.http.HttpConfigInfo;

import java.util.Properties;

import progress.message.broker.Acceptor;
import progress.message.broker.HTTPDirectInboundEntry;

/**
 * Configuration of a web-service (WS) inbound URL: the HTTP settings plus the inbound entry
 * (trust store, service identity, SOAP roles, WSDL location) and the acceptor it listens on.
 */
public class WSHttpConfigInfo extends HttpConfigInfo
{
    private final HTTPDirectInboundEntry m_entry;
    /**
     * Stays null until setHTTPAccptor is called, and the getter returns null before that.
     */
    private Acceptor m_acceptor = null;

    public WSHttpConfigInfo(String nodename, Properties props, HTTPDirectInboundEntry entry)
    {
        super(nodename, props);
        m_entry = entry;
    }

    public HTTPDirectInboundEntry getConfigEntry()
    {
        return m_entry;
    }

    public void setHTTPAccptor(Acceptor acceptor)
    {
        m_acceptor = acceptor;
    }

    public Acceptor getHTTPAccptor()
    {
        return m_acceptor;
    }
}
