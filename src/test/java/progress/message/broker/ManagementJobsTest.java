package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.framework.agent.ci.LaunchContainer;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IAgentProxy;
import com.bradetec.mf.mgmtapi.runtime.MFProxyFactory;
import com.bradetec.mx.config.tools.admin.ConfigCommandLine;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The management jobs over a management broker: the broker runs
 * behind the licence (the harness's mocked licence manager) on 127.0.0.1, a container made from the
 * shipped boot files (a child JVM started by LaunchContainer) connects to it through the
 * ConnectionURLs of its config, and management clients reach the container's MBeans through the
 * broker: the connector client with the runtime proxies, and JMX through the sonic+tcp provider.
 */
@Tag("broker")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagementJobsTest
{
    static final String DOMAIN = "Domain1";
    static final String CONTAINER = "c1";

    @TempDir
    static File dir;

    static int port;
    static BrokerTestSupport broker = new BrokerTestSupport();
    static Process container;
    static File containerOut;

    static Process run(File work, File out, String... args) throws Exception
    {
        // The command is java, -cp, the test's own class path, then the main class and its
        // arguments.
        String[] cmd = new String[args.length + 3];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        // stderr is merged into the output file, so waitFor and the printout see both streams.
        return new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).redirectOutput(out).start();
    }

    static String waitFor(File out, String text, int seconds) throws Exception
    {
        // seconds × 10 polls, 100 ms apart. For 120 that is 1200 polls.
        for (int i = 0; i < seconds * 10; i++)
        {
            String log = out.exists() ? Files.readString(out.toPath()) : "";
            if (log.contains(text))
                return log;
            // Stops polling once the container process has died, failing at once with its output.
            if (container != null && !container.isAlive())
                break;
            Thread.sleep(100);
        }
        // fail is declared to return a value, so it can end the method.
        return fail("no \"" + text + "\" in " + Files.readString(out.toPath()));
    }

    @BeforeAll
    @Timeout(240)
    static void startBrokerAndContainer() throws Exception
    {
        port = BrokerTestSupport.freePort();
        File brokerDir = new File(dir, "broker");
        brokerDir.mkdirs();
        Properties props = BrokerTestSupport.startProperties(brokerDir, port);
        props.put("LICENSE_MANAGER", BrokerTestSupport.mockLicence());
        broker.initComponent(props);
        broker.component.start();
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());

        // the container's working directory from the shipped boot files, its management connection on
        // the broker's port; it hosts the directory service (the broker component is left out here:
        // in the child JVM nothing mocks the licence)
        File work = new File(dir, "c1");
        new File(work, "dom").mkdirs();
        for (String name : new String[] { "container.ini", "ds.xml", "seed.xml" })
        {
            try (InputStream in = ManagementJobsTest.class.getResourceAsStream("/domain/" + name))
            {
                // The shipped files point at port 2506; they are rewritten to the port this broker
                // listens on.
                String text = new String(in.readAllBytes(), "UTF-8").replace("tcp://127.0.0.1:2506", "tcp://127.0.0.1:" + port);
                if (name.equals("seed.xml"))
                    text = text.replace("<AttributeSet><AttributeName name=\"BROKER\"/><Attribute name=\"CONFIG_REF\" type=\"reference\" value=\"/c/b1\"/></AttributeSet>", "");
                Files.writeString(new File(work, name).toPath(), text);
            }
        }
        // The config shell connects straight to the directory service files, seeds them from
        // seed.xml, and exits. The container boots from that seeded store.
        Files.writeString(new File(work, "script.txt").toPath(), "direct-connect ds.xml\nseed-ds seed.xml\ndisconnect\nexit\n");
        File shell = new File(work, "shell.txt");
        Process config = run(work, shell, ConfigCommandLine.class.getName(), "-s", "script.txt");
        // Only checks that the shell finished within 120 s. Its exit code and shell.txt are not
        // checked.
        assertTrue(config.waitFor(120, TimeUnit.SECONDS));

        containerOut = new File(work, "out.txt");
        container = run(work, containerOut, LaunchContainer.class.getName());
        // Fails the setup unless the container reports "...startup complete" within 120 s.
        waitFor(containerOut, "...startup complete", 120);
    }

    @AfterAll
    static void stop() throws Exception
    {
        if (container != null)
        {
            // Asks the container to end first, and forces it only after 30 s. Its output is then
            // printed to help diagnose failures.
            container.destroy();
            if (!container.waitFor(30, TimeUnit.SECONDS))
                container.destroyForcibly();
            System.out.println(Files.readString(containerOut.toPath()));
        }
        broker.stop();
    }

    static JMSConnectorAddress address()
    {
        Hashtable env = new Hashtable();
        env.put("ConnectionURLs", "tcp://127.0.0.1:" + port);
        env.put("DefaultUser", "Administrator");
        env.put("DefaultPassword", "Administrator");
        return new JMSConnectorAddress(env);
    }

    static JMSConnectorClient connect()
    {
        JMSConnectorClient client = new JMSConnectorClient();
        client.connect(address(), 60000);
        return client;
    }

    @Test
    @Order(1)
    @Timeout(180)
    void runtimeProxiesReachTheContainerThroughTheBroker() throws Exception
    {
        JMSConnectorClient client = connect();
        try
        {
            IAgentProxy agent = MFProxyFactory.createAgentProxy(client, new ObjectName(DOMAIN + "." + CONTAINER + ":ID=AGENT"));
            assertEquals("Online", agent.getStateString());
            assertEquals("/c/c1", agent.getConfigID());
            assertTrue(agent.getUptime().longValue() > 0);

            DirectoryServiceProxy ds = new DirectoryServiceProxy(client, new ObjectName(DOMAIN + "." + CONTAINER + ":ID=DIRECTORY SERVICE"));
            IElementIdentity[] elements = ds.listElements("/c");
            assertTrue(Arrays.stream(elements).anyMatch(e -> e.getName().equals("/c/c1")), Arrays.toString(elements));
        }
        finally
        {
            client.disconnect();
        }
    }

    @Test
    @Order(2)
    @Timeout(180)
    void jmxReachesTheContainerThroughTheSonicTcpProvider() throws Exception
    {
        Map<String, Object> env = new HashMap<>();
        env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "com.bradetec.jmx.remote.protocol");
        env.put(JMXConnector.CREDENTIALS, new String[] { "Administrator", "Administrator" });
        JMXServiceURL url = new JMXServiceURL("service:jmx:sonic+tcp://127.0.0.1:" + port + "/" + DOMAIN + "." + CONTAINER);
        try (JMXConnector connector = JMXConnectorFactory.connect(url, env))
        {
            MBeanServerConnection mbs = connector.getMBeanServerConnection();
            ObjectName agent = new ObjectName(DOMAIN + "." + CONTAINER + ":ID=AGENT");
            assertEquals("/c/c1", mbs.getAttribute(agent, "ConfigID"));
            // ping returns its argument unchanged.
            assertEquals("hello", mbs.invoke(agent, "ping", new Object[] { "hello" }, new String[] { String.class.getName() }));
        }
    }

    @Test
    @Order(3)
    @Timeout(180)
    void aReconnectedClientGetsNamingNotifications() throws Exception
    {
        JMSConnectorAddress address = address();
        JMSConnectorClient client = new JMSConnectorClient();
        client.connect(address, 60000);
        // Connect, disconnect and connect again on one client: the notifications must work on the
        // reconnected session.
        client.disconnect();
        client.connect(address, 60000);
        try
        {
            DirectoryServiceProxy ds = new DirectoryServiceProxy(client, new ObjectName(DOMAIN + "." + CONTAINER + ":ID=DIRECTORY SERVICE"));
            BlockingQueue<String> heard = new LinkedBlockingQueue<>();
            // The handler is registered before the folder is created, so the notification cannot
            // pass unheard.
            ds.registerNameChangeHandler(n -> heard.add(n.getName()));
            ds.createFolder("/Reconnected");
            // poll returns null after 30 s, so a notification that never arrives fails as null.
            assertEquals("/Reconnected", heard.poll(30, TimeUnit.SECONDS));
        }
        finally
        {
            client.disconnect();
        }
    }
}
