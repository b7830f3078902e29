package com.bradetec.jmx.remote.protocol.sonic.tcp;

import com.bradetec.jmx.remote.sonic.SonicConnector;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

/**
 * The <CODE>JMXConnectorClientProvider</CODE> for Sonic clients.
 */
public class ClientProvider implements JMXConnectorProvider
{
    ///////////////////////////// PUBLIC MEMBER METHODS //////////////////////////
    
    /**
     * Creates a <CODE>JMXConnector</CODE> client connector.
     *
     * @param serviceURL The address of the Sonic connector server to connect to.
     * @param environment Configuration attributes.
     * 
     * @exception java.io.IOException If the connector cannot be made because of a communication problem.
     */
    public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map environment)
    throws IOException 
    {
        // Only "sonic+tcp" URLs are accepted; any other protocol, including "sonic+http", throws
        // MalformedURLException so no connector is built for a mismatched transport.
        if (serviceURL.getProtocol().equals("sonic+tcp") == false)
        {
            throw new MalformedURLException("Protocol not sonic+tcp: " + serviceURL.getProtocol());
        }
        // The environment map is passed through unchanged to the connector.
        return new SonicConnector(serviceURL, environment);
    }
}
