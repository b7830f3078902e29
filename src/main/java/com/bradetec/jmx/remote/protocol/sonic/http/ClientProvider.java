package com.bradetec.jmx.remote.protocol.sonic.http;

import com.bradetec.jmx.remote.sonic.SonicConnector;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

/**
 * The <CODE>JMXConnectorClientProvider</CODE> for "sonic+http" protocol clients.
 * 
 */
public class ClientProvider implements JMXConnectorProvider
{
  /**
   * Creates a <CODE>JMXConnector</CODE> client connector.
   *
   * @param serviceURL The address of the Sonic connector server to connect to
   * 
   * @param environment Configuration attributes.
   * 
   * @exception java.io.IOException If the connector cannot be made
   * because of a communication problem.
   */
  public JMXConnector newJMXConnector(JMXServiceURL serviceURL,
                                      Map environment)
    throws IOException 
  {
    // Only "sonic+http" URLs are accepted; any other protocol is rejected with
    // MalformedURLException before a connector is built, so the JMX provider lookup gets a clear
    // error rather than a connector for the wrong transport.
    if (!serviceURL.getProtocol().equals("sonic+http"))
        throw new MalformedURLException("Protocol not sonic+http: " +
                                        serviceURL.getProtocol());
    // The same SonicConnector class serves both the http and tcp providers; the service URL
    // decides the transport.
    return new SonicConnector(serviceURL, environment);
  }
}
