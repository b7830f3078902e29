package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mq.components.ExternalDomainAuthSPIConfig;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pass.broker.UnauthenticatedException;
import com.bradetec.security.pass.client.IPasswordUser;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.QueueConnectionFactory;

/**
 * Pluggable authentication: a broker with security on whose authentication domain is external. Its
 * authentication SPI, named by class in the domain's settings (as ConfigPropertiesPopulator reads
 * them from the domain descriptor), is loaded at start, given the domain's connection parameters and
 * asked to authenticate the users the broker does not know itself. One broker, on 127.0.0.1.
 */
@Tag("broker")
class AuthenticationSpiJobsTest
{
    /** The users the test's SPI was asked about, with the password it was given. */
    static final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

    /** An authentication SPI of the test: its users are a connection parameter, "name:password,...". */
    public static class TestAuthentication implements IAuthentication
    {
        private final HashMap<String, String> m_users = new HashMap<String, String>();
        private HashMap m_config;

        public void setConfigInfo(HashMap configInfo)
        {
            m_config = configInfo;
        }

        public void init()
        {
            for (String entry : ((String) m_config.get("USERS")).split(","))
                m_users.put(entry.substring(0, entry.indexOf(':')), entry.substring(entry.indexOf(':') + 1));
        }

        public boolean aquireClientCredentials()
        {
            return true;
        }

        public IPasswordUser authenticate(String user, byte[] credential, X509Certificate[] certs)
            throws UnauthenticatedException
        {
            String password = credential == null ? null : new String(credential, StandardCharsets.UTF_8);
            asked.add(user + ":" + password);
            if (password == null || !password.equals(m_users.get(user)))
                throw new UnauthenticatedException("not a user of the test's domain: " + user);
            return new IPasswordUser()
            {
                public String getName() { return user; }
                public byte[] getPassword() { return credential; }
                public String[] getGroups() { return new String[] { "testers" }; }
            };
        }

        public IPasswordUser[] updateUserInfo(String[] users)
        {
            return new IPasswordUser[users.length];
        }
    }

    @TempDir
    static File dir;
    static int port, wsPort;
    static BrokerTestSupport broker = new BrokerTestSupport();

    @BeforeAll
    static void start() throws Exception
    {
        port = BrokerTestSupport.freePort();
        Properties props = SecurityJobsTest.securityProperties(dir, port);
        // the external domain's settings: its SPI (name, class, no class path) and connection parameters
        ExternalDomainAuthSPIConfig spi = new ExternalDomainAuthSPIConfig();
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("USERS", "carol:carolpw");
        set(spi, "setExternalDomainFlag", boolean.class, true);
        set(spi, "setExternalDomainName", String.class, "TestExternalDomain");
        set(spi, "setAuthSPIName", String.class, "TestSPI");
        set(spi, "setClassName", String.class, TestAuthentication.class.getName());
        set(spi, "setClasspath", ArrayList.class, new ArrayList());
        set(spi, "setAttributeSettings", HashMap.class, parameters);
        props.put("ExternalDomainAuthSpiConfig", spi);
        // and a web service whose secureEcho operation requires a username token
        wsPort = BrokerTestSupport.freePort();
        ((BrokerLicenseMgr) props.get("LICENSE_MANAGER")).m_enableHTTPDirect = true;
        WebServiceJobsTest.wsAcceptor(dir, props, wsPort, WebServiceJobsTest.WS_URL, WebServiceJobsTest.WS_QUEUE,
                                      WebServiceJobsTest.WSDL, 10);

        broker.initComponent(props);
        broker.component.start();
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());
    }

    /** Calls a setter of the SPI settings (package-private: ConfigPropertiesPopulator's). */
    static void set(ExternalDomainAuthSPIConfig spi, String setter, Class<?> type, Object value) throws Exception
    {
        Method m = ExternalDomainAuthSPIConfig.class.getDeclaredMethod(setter, type);
        m.setAccessible(true);
        m.invoke(spi, value);
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }

    static String sendAndReceive(String user, String password, String text) throws Exception
    {
        QueueConnection qc = new QueueConnectionFactory("tcp://127.0.0.1:" + port).createQueueConnection(user, password);
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Queue q = qs.createQueue(BrokerTestSupport.QUEUE);
            qs.createSender(q).send(qs.createTextMessage(text));
            qc.start();
            TextMessage m = (TextMessage) qs.createReceiver(q).receive(10000);
            return m == null ? null : m.getText();
        }
        finally
        {
            qc.close();
        }
    }

    /**
     * A user the broker does not know is authenticated by the SPI: with the password the SPI knows
     * it connects, sends and receives; with another one it is refused.
     */
    @Test
    @Timeout(120)
    void theSpiAcceptsAndRefusesUsers() throws Exception
    {
        asked.clear();
        assertEquals("by the spi", sendAndReceive("carol", "carolpw", "by the spi"));
        assertThrows(JMSSecurityException.class, () -> sendAndReceive("carol", "wrong", "refused"));
        assertEquals(List.of("carol:carolpw", "carol:wrong"), asked);
    }

    /** A user of the broker's own domain is authenticated by the broker, without the SPI. */
    @Test
    @Timeout(120)
    void theBrokersOwnUsersDoNotReachTheSpi() throws Exception
    {
        asked.clear();
        assertEquals("by the broker", sendAndReceive("alice", "alicepw", "by the broker"));
        assertTrue(asked.isEmpty(), asked.toString());
    }

    /** POSTs a secureEcho request with the user's username token to the web service: status and body. */
    static String postWithToken(String user, String password) throws Exception
    {
        String token = "<wsse:Security xmlns:wsse='" + WebServiceJobsTest.WSSE + "'><wsse:UsernameToken><wsse:Username>" + user
            + "</wsse:Username><wsse:Password>" + password + "</wsse:Password></wsse:UsernameToken></wsse:Security>";
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
            new java.net.URL("http://127.0.0.1:" + wsPort + WebServiceJobsTest.WS_URL).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"" + WebServiceJobsTest.NS + "#secureEcho\"");
        try (java.io.OutputStream o = c.getOutputStream())
        {
            o.write(WebServiceJobsTest.envelope(token, "secureEcho", "from " + user).getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        try (java.io.InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
        {
            return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The SPI also authenticates the username token of a web-service request: with the password
     * it knows the request is accepted, with another one it is refused.
     */
    @Test
    @Timeout(120)
    void theSpiAuthenticatesAWebServiceRequestsUsernameToken() throws Exception
    {
        String refused = postWithToken("carol", "wrong");
        assertTrue(refused.startsWith("500 ") && refused.contains("FailedAuthentication"), refused);
        String accepted = postWithToken("carol", "carolpw");
        assertTrue(accepted.startsWith("202 "), accepted);
    }
}
