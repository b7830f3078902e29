package com.bradetec.jmx.remote.sonic;

import static org.junit.jupiter.api.Assertions.*;

import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

class SonicConnectorTest {

    /**
     * The package entry lets the JDK find the sonic providers; the credentials are user and
     * password as a two-element array.
     */
    private static final Map<String, Object> ENV = Map.of(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
            "com.bradetec.jmx.remote.protocol", JMXConnector.CREDENTIALS, new String[] {"u", "p"});

    // The JDK finds the provider by the protocol; each provider refuses the other protocol itself.
    @Test
    void providersAcceptTheirProtocolAndRefuseOthers() throws Exception {
        JMXServiceURL tcp = new JMXServiceURL("service:jmx:sonic+tcp://127.0.0.1:2506");
        JMXServiceURL http = new JMXServiceURL("service:jmx:sonic+http://127.0.0.1:2580");
        assertTrue(JMXConnectorFactory.newJMXConnector(tcp, ENV) instanceof SonicConnector);
        assertTrue(JMXConnectorFactory.newJMXConnector(http, ENV) instanceof SonicConnector);
        // Called directly, bypassing the factory's lookup by protocol, so each provider's own
        // check is what refuses the other protocol.
        assertThrows(MalformedURLException.class,
                () -> new com.bradetec.jmx.remote.protocol.sonic.tcp.ClientProvider().newJMXConnector(http, ENV));
        assertThrows(MalformedURLException.class,
                () -> new com.bradetec.jmx.remote.protocol.sonic.http.ClientProvider().newJMXConnector(tcp, ENV));
    }

    @Test
    void addressComesFromTheUrlAndCredentials() throws Exception {
        Hashtable env = SonicConnector.toConnectionEnv(new JMXServiceURL("service:jmx:sonic+http://127.0.0.1:2580"), ENV);
        assertEquals("http://127.0.0.1:2580", env.get("ConnectionURLs"));
        assertEquals("u", env.get("DefaultUser"));
        assertEquals("p", env.get("DefaultPassword"));
        // The JMX-only provider entry is not carried into the connection environment.
        assertFalse(env.containsKey(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES));
    }
}
