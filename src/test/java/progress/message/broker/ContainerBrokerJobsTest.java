package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.IFileDescriptor;
import com.bradetec.mf.common.runtime.IRemoteCallResult;
import com.bradetec.mf.framework.agent.ci.LaunchContainer;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy;
import com.bradetec.mf.mgmtapi.runtime.MFProxyFactory;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IConnectionData;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IQueueData;
import com.bradetec.mq.mgmtapi.runtime.IBrokerProxy;
import com.bradetec.mq.mgmtapi.runtime.MQProxyFactory;
import com.bradetec.mx.config.tools.admin.ConfigCommandLine;
import com.melvovel.sre.SonicMQ.SonicStatsMonitor.CollectBrokerStats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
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

import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.TopicConnectionFactory;

/**
 * The container runs its own broker, the domain's management broker: a container
 * made from the shipped boot files (a child JVM started by LaunchContainer) hosts the directory
 * service and the broker /c/b1, configured in the domain with a TCP and an HTTP tunnelling acceptor
 * on 127.0.0.1 and one queue, whose class is the broker component behind the test's mocked licence
 * (MockedLicenceBrokerComponent); the container's management connection goes to that broker. Over it:
 * the runtime proxies, the broker proxy, JMX over sonic+http, the
 * stats monitor and a fault tolerant pair of containers.
 */
@Tag("broker")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContainerBrokerJobsTest
{
    static final String CONTAINER = "Domain1.c1";
    static final String TOPIC = "jobs.topic";

    @TempDir
    static File dir;

    static int port;
    static int httpPort;
    static File work;
    static Process container;
    static File containerOut;

    static String attrSet(String name, String body)
    {
        return "<AttributeSet><AttributeName name=\"" + name + "\"/>" + body + "</AttributeSet>";
    }

    static String string(String name, String value)
    {
        // CDATA keeps the value's text as it is.
        return "<Attribute name=\"" + name + "\" type=\"string\"><![CDATA[" + value + "]]></Attribute>";
    }

    static String element(String id, String type, String body)
    {
        return "<ConfigElement><ElementID name=\"" + id + "\" type=\"" + type + "\" releaseVersion=\"105\"/><AttributeSet>" + body
            + "</AttributeSet></ConfigElement>";
    }

    static String replace(String text, String from, String to)
    {
        // This fails when the shipped file no longer holds the text, rather than going on with a
        // seed left silently unchanged.
        assertTrue(text.contains(from), from);
        return text.replace(from, to);
    }

    /** A container (no components) managed over the broker. */
    static String container(String name, String body)
    {
        return element("/c/" + name, "MF_CONTAINER", string("CLASSNAME", "com.bradetec.mf.framework.agent.Agent") + string("DOMAIN_NAME", "Domain1")
            + string("CONTAINER_NAME", name) + string("ARCHIVE_SEARCH_PATH", "sonicfs:///Archives") + attrSet("CACHE", "")
            + attrSet("CONNECTION", string("ConnectionURLs", "tcp://127.0.0.1:" + port)) + body);
    }

    /**
     * A fault tolerant container of a pair, its fault detection pings every 2 s with a 4 s timeout.
     */
    static String ftContainer(String name, String role, String peer)
    {
        // Each container names the other as peer; the timeout is twice the detection interval.
        return container(name, attrSet("FAULT_TOLERANCE_PARAMETERS", string("FAULT_TOLERANCE_ROLE", role)
                + "<Attribute name=\"FAULT_TOLERANCE_PEER_REF\" type=\"reference\" value=\"/c/" + peer + "\"/>"
                + "<Attribute name=\"FAULT_DETECTION_INTERVAL\" type=\"integer\" value=\"2\"/>"
                + "<Attribute name=\"FAULT_DETECTION_TIMEOUT\" type=\"integer\" value=\"4\"/>"));
    }

    /**
     * The shipped seed, its management connection on the broker's TCP port, with the broker's
     * settings the component reads (the shipped store, b1/store, and a recovery log under the container's directory, no
     * security) and its acceptors and queue; a container c2 and a fault tolerant pair of containers, c3 and c4.
     */
    static String seed(String seed)
    {
        StringBuilder sets = new StringBuilder();
        sets.append(attrSet("BROKER_SECURITY_PARAMETERS", "<Attribute name=\"ENABLE_SECURITY\" type=\"boolean\" value=\"false\"/>"
            + "<Attribute name=\"ENABLE_QOP_SECURITY\" type=\"boolean\" value=\"false\"/>"));
        sets.append(attrSet("BROKER_RECOVERY_LOG_PARAMETERS", string("RECOVERY_LOG_PATH", "b1/log")));
        sets.append(attrSet("BROKER_ROUTING_PARAMETERS", string("ROUTING_NODE_NAME", "b1node")));
        for (String name : new String[] { "BROKER_CONNECTION_BUFFERS", "BROKER_PUBSUB_PARAMETERS", "BROKER_QUEUE_PARAMETERS",
            "BROKER_NOTIFICATION_PARAMETERS", "BROKER_TXN_PARAMETERS", "BROKER_TUNNELING_PARAMETERS", "CONNECTION_TUNING_PARAMETERS",
            "BROKER_CLUSTER_PARAMETERS", "DUPLICATE_DETECTION_PARAMETERS", "BROKER_REPLICATION_PARAMETERS" })
            sets.append(attrSet(name, ""));
        // This is the shipped seed's management URL; the container reaches its broker on the free
        // port instead.
        String text = replace(seed, "tcp://127.0.0.1:2506", "tcp://127.0.0.1:" + port);
        // The container loads the component that sits behind the mocked licence.
        text = replace(text, "com.bradetec.mq.components.BrokerComponent", MockedLicenceBrokerComponent.class.getName());
        String name = string("BROKER_NAME", "b1");
        // The broker's settings go right after its BROKER_NAME attribute, inside its attribute
        // set.
        text = replace(text, name, name + sets);
        // The shipped empty acceptors element gives way to one with TCP, the primary, and HTTP,
        // both on 127.0.0.1.
        text = replace(text, element("/c/b1_acceptors", "MQ_ACCEPTORS", ""), element("/c/b1_acceptors", "MQ_ACCEPTORS",
            attrSet("DEFAULT_ACCEPTORS", "<Attribute name=\"PRIMARY_ACCEPTOR_REF\" type=\"reference\" value=\"/c/b1_tcp\"/>")
            + attrSet("ACCEPTORS", "<Attribute name=\"TCP\" type=\"reference\" value=\"/c/b1_tcp\"/>"
                + "<Attribute name=\"HTTP\" type=\"reference\" value=\"/c/b1_http\"/>"))
            + element("/c/b1_tcp", "MQ_ACCEPTOR_TCPS", string("ACCEPTOR_NAME", "TCP") + string("ACCEPTOR_TYPE", "TCPS")
                + string("ACCEPTOR_URL", "tcp://127.0.0.1:" + port))
            + element("/c/b1_http", "MQ_ACCEPTOR_TUNNELING", string("ACCEPTOR_NAME", "HTTP") + string("ACCEPTOR_TYPE", "TUNNELING")
                + string("ACCEPTOR_URL", "http://127.0.0.1:" + httpPort)));
        text = replace(text, element("/c/b1_queues", "MQ_QUEUES", ""),
            element("/c/b1_queues", "MQ_QUEUES", attrSet("QUEUES", attrSet(BrokerTestSupport.QUEUE, string("QUEUE_NAME", BrokerTestSupport.QUEUE)))));
        // c2 and the pair c3/c4 join the domain ahead of its closing tag.
        return replace(text, "</Domain>", container("c2", "") + ftContainer("c3", "PRIMARY", "c4") + ftContainer("c4", "BACKUP", "c3") + "</Domain>");
    }

    @BeforeAll
    @Timeout(240)
    static void startContainer() throws Exception
    {
        // TCP acceptor and management connection share the first port; the HTTP tunnelling
        // acceptor takes the second.
        port = BrokerTestSupport.freePort();
        httpPort = BrokerTestSupport.freePort();
        work = new File(dir, "c1");
        // c3 and c4 copy this folder below, after seeding.
        new File(work, "dom").mkdirs();
        for (String name : new String[] { "container.ini", "ds.xml", "seed.xml" })
        {
            try (InputStream in = ContainerBrokerJobsTest.class.getResourceAsStream("/domain/" + name))
            {
                String text = new String(in.readAllBytes(), "UTF-8");
                // Only the seed is rewritten; the other two files are written as shipped.
                Files.writeString(new File(work, name).toPath(), name.equals("seed.xml") ? seed(text) : text);
            }
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // This is an empty archive holding only a manifest, imported to /Archives, the
        // ARCHIVE_SEARCH_PATH of the containers.
        new JarOutputStream(new FileOutputStream(new File(work, "MQ.car")), manifest).close();
        // The script seeds the domain through ds.xml with the rewritten seed, then imports the
        // archive.
        Files.writeString(new File(work, "script.txt").toPath(),
            "direct-connect ds.xml\nseed-ds seed.xml\nimport-files MQ.car /Archives\ndisconnect\nexit\n");
        Process config = ManagementJobsTest.run(work, new File(work, "shell.txt"), ConfigCommandLine.class.getName(), "-s", "script.txt");
        // A false result from waitFor means the shell did not finish within 120 s. Its exit value
        // is not checked.
        assertTrue(config.waitFor(120, TimeUnit.SECONDS));
        // the fault tolerant containers' first cache comes from a copy of the seeded domain (ds.xml)
        for (String name : new String[] { "c3", "c4" })
        {
            Path target = new File(dir, name).toPath();
            target.toFile().mkdirs();
            try (Stream<Path> files = Files.walk(new File(work, "dom").toPath()))
            {
                // Files.walk yields the dom folder first, and parents before children. The root
                // relativizes to an empty path, giving target/dom, and copying a folder makes an
                // empty one, so each file's folder exists before the file is copied.
                for (Path file : (Iterable<Path>)files::iterator)
                    Files.copy(file, target.resolve("dom").resolve(work.toPath().resolve("dom").relativize(file)));
            }
            Files.copy(new File(work, "ds.xml").toPath(), target.resolve("ds.xml"));
            // Each copy starts as the container its CONTAINER_PATH names.
            Files.writeString(target.resolve("container.ini"), "CONTAINER_PATH=/c/" + name + "\n");
        }

        containerOut = new File(work, "out.txt");
        // started as its launchcontainer.sh starts it, so that its host manager sets containers up
        Path templates = new File(dir, "Launcher/8.5/container_templates").toPath();
        Files.createDirectories(templates);
        for (File f : new File(ContainerBrokerJobsTest.class.getResource("/Launcher/8.5/container_templates").toURI()).listFiles())
            Files.copy(f.toPath(), templates.resolve(f.getName()));
        // Containers go under dir/Containers, where the order 6 test finds c2's output.
        container = ManagementJobsTest.run(work, containerOut, "-Dbradetec.home=" + dir, "-Dbradetec.mf.launcher.version=8.5",
            "-Dbradetec.mf.containers_directory=" + new File(dir, "Containers"), LaunchContainer.class.getName());
        ManagementJobsTest.waitFor(containerOut, "Management connection (re)established", 150);
    }

    @AfterAll
    static void stop() throws Exception
    {
        // This is null when setup failed before the launch.
        if (container != null)
        {
            container.destroy();
            // The container gets a minute for a clean stop, then it is killed.
            if (!container.waitFor(60, TimeUnit.SECONDS))
                container.destroyForcibly();
            // The container's output is printed, to read after a failure.
            System.out.println(Files.readString(containerOut.toPath()));
        }
    }

    static JMSConnectorClient connect()
    {
        Hashtable env = new Hashtable();
        env.put("ConnectionURLs", "tcp://127.0.0.1:" + port);
        env.put("DefaultUser", "Administrator");
        env.put("DefaultPassword", "Administrator");
        JMSConnectorClient client = new JMSConnectorClient();
        client.connect(new JMSConnectorAddress(env), 60000);
        return client;
    }

    @Test
    @Order(1)
    @Timeout(120)
    void theContainerRunsItsBrokerAndIsManagedOverIt() throws Exception
    {
        String log = Files.readString(containerOut.toPath());
        assertTrue(log.contains("ID=BROKER (INFO) The broker is started.") && log.contains("...startup complete"), log);
        JMSConnectorClient client = connect();
        try
        {
            assertEquals("Online", MFProxyFactory.createAgentProxy(client, new ObjectName(CONTAINER + ":ID=AGENT")).getStateString());
            DirectoryServiceProxy ds = new DirectoryServiceProxy(client, new ObjectName(CONTAINER + ":ID=DIRECTORY SERVICE"));
            IElementIdentity[] elements = ds.listElements("/c");
            assertTrue(Arrays.stream(elements).anyMatch(e -> e.getName().equals("/c/b1")), Arrays.toString(elements));
        }
        finally
        {
            client.disconnect();
        }
    }

    static long value(IBrokerProxy broker, IMetricIdentity id)
    {
        // The result may hold other metrics, so only the one asked for is matched, by absolute
        // name.
        for (IMetric metric : broker.getMetricsData(new IMetricIdentity[] { id }, Boolean.FALSE).getMetrics())
            if (metric.getMetricIdentity().getAbsoluteName().equals(id.getAbsoluteName()))
                return metric.getValue();
        // fail is generic, so it serves as the return value; it always throws.
        return fail("no metric " + id.getAbsoluteName());
    }

    @Test
    @Order(2)
    @Timeout(120)
    void theBrokerProxyReadsMetricsQueuesAndConnectionsBrowsesAndResets() throws Exception
    {
        String url = "tcp://127.0.0.1:" + port;
        JMSConnectorClient client = connect();
        QueueConnection qc = new QueueConnectionFactory(url).createQueueConnection("Administrator", "Administrator");
        TopicConnection tc = new TopicConnectionFactory(url).createTopicConnection("Administrator", "Administrator");
        try
        {
            IBrokerProxy broker = MQProxyFactory.createBrokerProxy(client, new ObjectName(CONTAINER + ":ID=BROKER"));
            assertEquals("b1", broker.getBrokerName());
            IMetricIdentity received = MetricsFactory.createMetricIdentity("broker.messages.Received");
            broker.enableMetrics(new IMetricIdentity[] { received });
            // Counting starts once the metric is enabled.
            assertEquals(0, value(broker, received));

            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            qs.createSender(qs.createQueue(BrokerTestSupport.QUEUE)).send(qs.createTextMessage("to the queue"));
            // A durable subscription needs a client ID, and it must be set before the connection
            // is otherwise used.
            tc.setClientID("jobsClient");
            TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // The subscriber is closed at once. The durable subscription keeps the two later
            // messages while inactive, for the browse below.
            ts.createDurableSubscriber(ts.createTopic(TOPIC), "jobsSub").close();
            ts.createPublisher(ts.createTopic(TOPIC)).publish(ts.createTextMessage("one"));
            ts.createPublisher(ts.createTopic(TOPIC)).publish(ts.createTextMessage("two"));

            ArrayList queues = broker.getQueues(BrokerTestSupport.QUEUE);
            assertEquals(1, queues.size(), queues.toString());
            // The count is 1 because nobody has consumed the message.
            assertEquals(1, ((IQueueData)queues.get(0)).getMessageCount());
            List<String> users = new ArrayList<>();
            for (Object c : broker.getConnections(null))
                users.add(((IConnectionData)c).getUser());
            assertTrue(users.contains("Administrator"), users.toString());

            // the durable subscription's messages, browsed through a browse token
            IBrowseToken token = broker.createDurableBrowseToken("Administrator", "jobsClient", "jobsSub", Boolean.FALSE, Boolean.FALSE);
            ArrayList headers = broker.getBrowseMessages(token, Integer.valueOf(10));
            broker.closeBrowser(token);
            // These are the two topic publications.
            assertEquals(2, headers.size(), headers.toString());
            assertNotNull(((IMessageHeader)headers.get(0)).getJMSMessageID());

            // One queue message plus two topic publications gives 3.
            assertEquals(3, value(broker, received));
            broker.resetMetrics();
            assertEquals(0, value(broker, received));
        }
        finally
        {
            qc.close();
            tc.close();
            client.disconnect();
        }
    }

    @Test
    @Order(3)
    @Timeout(120)
    void jmxReachesTheContainerThroughTheSonicHttpProvider() throws Exception
    {
        Map<String, Object> env = new HashMap<>();
        // Under the JMX remote rules, the client provider for sonic+http is looked up under this
        // package, with the + turned into a package separator.
        env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "com.bradetec.jmx.remote.protocol");
        env.put(JMXConnector.CREDENTIALS, new String[] { "Administrator", "Administrator" });
        // This reaches the HTTP tunnelling acceptor; the path names the container.
        JMXServiceURL url = new JMXServiceURL("service:jmx:sonic+http://127.0.0.1:" + httpPort + "/" + CONTAINER);
        try (JMXConnector connector = JMXConnectorFactory.connect(url, env))
        {
            MBeanServerConnection mbs = connector.getMBeanServerConnection();
            assertEquals("/c/b1", mbs.getAttribute(new ObjectName(CONTAINER + ":ID=BROKER"), "ConfigID"));
            ObjectName agent = new ObjectName(CONTAINER + ":ID=AGENT");
            // ping returns its argument.
            assertEquals("hello", mbs.invoke(agent, "ping", new Object[] { "hello" }, new String[] { String.class.getName() }));
        }
    }

    /** Starts the stats monitor with its settings in a folder ahead of the shipped ones on the class path. */
    static Process monitor(String name, String urls) throws Exception
    {
        // The folder path follows the monitor's package and the folder leads the class path, so
        // this Monitoring.properties is found before the shipped one.
        File settings = new File(dir, name + "/com/melvovel/sre/SonicMQ/SonicStatsMonitor");
        settings.mkdirs();
        // Identity 01 is this container and 02 is c2, which is not running until the order 6 test
        // launches it.
        Files.writeString(new File(settings, "Monitoring.properties").toPath(),
            "CollectBrokerStats.serverURLs=" + urls + "\n"
            + "CollectBrokerStats.monitorUserID=Administrator\nCollectBrokerStats.password=Administrator\n"
            + "CollectBrokerStats.serverIdentity01=" + CONTAINER + "\nCollectBrokerStats.jmxBeanName01=" + CONTAINER + ":ID=BROKER\n"
            + "CollectBrokerStats.serverIdentity02=Domain1.c2\nCollectBrokerStats.jmxBeanName02=Domain1.c2:ID=BROKER\n");
        // The monitor uses the same Java and class path as the test.
        String[] cmd = { new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dlog4j2.level=INFO", "-cp",
            new File(dir, name).getPath() + File.pathSeparator + System.getProperty("java.class.path"), CollectBrokerStats.class.getName() };
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, name + ".txt")).start();
    }

    /**
     * The stats monitor connects to the first broker and logs its statistics; with no broker at its
     * URLs it tries the second identity, then ends as Common does.
     */
    @Test
    @Order(4)
    @Timeout(120)
    void theStatsMonitorLogsTheBrokersStatistics() throws Exception
    {
        // Nothing listens on a fresh free port, so the first broker cannot be reached. With c2 not
        // yet running, the second identity fails too.
        Process none = monitor("none", "tcp://127.0.0.1:" + BrokerTestSupport.freePort());
        // Both monitors run at the same time; each is waited for below.
        Process first = monitor("first", "tcp://127.0.0.1:" + port);
        assertTrue(first.waitFor(100, TimeUnit.SECONDS));
        String log = Files.readString(new File(dir, "first.txt").toPath());
        assertEquals(0, first.exitValue(), log);
        assertTrue(log.contains("Connected to Broker01") && log.contains("Broker01 b1: state Online"), log);
        // This is the one message sent to the queue by the order 2 test, never consumed; these
        // tests depend on their order.
        assertTrue(log.contains("queue " + BrokerTestSupport.QUEUE + ": 1 messages"), log);

        assertTrue(none.waitFor(100, TimeUnit.SECONDS));
        log = Files.readString(new File(dir, "none.txt").toPath());
        assertEquals(1, none.exitValue(), log);
        assertTrue(log.contains("Unable to connect to 1st broker. Will try 2nd!") && log.contains("Cannot Connect to either broker. Exiting..."), log);
    }

    /**
     * A fault tolerant pair of containers managed over the broker; the primary
     * becomes active and the backup standby; when the primary dies the backup becomes active.
     */
    @Test
    @Order(5)
    @Timeout(180)
    void theBackupContainerTakesOverWhenThePrimaryDies() throws Exception
    {
        File primaryOut = new File(dir, "c3/out.txt");
        File backupOut = new File(dir, "c4/out.txt");
        Process primary = ManagementJobsTest.run(new File(dir, "c3"), primaryOut, LaunchContainer.class.getName());
        Process backup = ManagementJobsTest.run(new File(dir, "c4"), backupOut, LaunchContainer.class.getName());
        try
        {
            ManagementJobsTest.waitFor(primaryOut, "FT container state: \"Active\"", 90);
            ManagementJobsTest.waitFor(backupOut, "FT container state: \"Standby\"", 90);
            // The primary is killed with no clean shutdown, so the backup must find the loss
            // through fault detection.
            primary.destroyForcibly();
            ManagementJobsTest.waitFor(backupOut, "FT container state changing from \"Standby\" to \"Active\"", 90);
        }
        finally
        {
            // The kill is repeated in case the test failed before it; it does no harm on a dead
            // process.
            primary.destroyForcibly();
            backup.destroy();
            if (!backup.waitFor(30, TimeUnit.SECONDS))
                backup.destroyForcibly();
        }
    }

    /**
     * The container's host manager, through its proxy: it lists a folder, gives the container's JVM
     * properties, sets up the container c2 of the domain and launches it; c2, which does not host the
     * directory service, fills its cache from the running domain, starts and is managed.
     */
    @Test
    @Order(6)
    @Timeout(240)
    void theHostManagerSetsUpAndLaunchesAContainerOfTheDomain() throws Exception
    {
        JMSConnectorClient client = connect();
        // This is under the Containers directory given at launch.
        File c2Out = new File(dir, "Containers/Domain1.c2/c2.out");
        try
        {
            IHostManagerProxy hm = MFProxyFactory.createHostManagerProxy(client, new ObjectName(CONTAINER + ":ID=HOST MANAGER"));
            File listed = new File(dir, "listed");
            listed.mkdirs();
            Files.writeString(new File(listed, "a.txt").toPath(), "a");
            IFileDescriptor[] files = hm.listDirectory(listed.getPath());
            assertEquals(1, files.length);
            assertEquals("a.txt", files[0].getName());
            assertEquals(dir.getPath(), hm.getJVMProperties().getProperty("bradetec.home"));

            Properties props = new Properties();
            // c2 runs with the test's classes.
            props.setProperty("CONTAINER_CLASSPATH", System.getProperty("java.class.path"));
            IRemoteCallResult setup = hm.setupContainer("/c/c2", props, null);
            assertTrue(setup.isSuccessful(), setup.getMessage());
            assertTrue(hm.launchContainer("c2", false).isSuccessful());
            ManagementJobsTest.waitFor(c2Out, "...startup complete", 180);
            assertEquals("Online", MFProxyFactory.createAgentProxy(client, new ObjectName("Domain1.c2:ID=AGENT")).getStateString());
            // SIGTERM to its launchcontainer.sh stops the container (its last JVM: the cache run exits 14)
            Matcher pid = Pattern.compile("Java Process ID: (\\d+)@").matcher(Files.readString(c2Out.toPath()));
            long jvm = 0;
            // The loop keeps the last ID logged, which is the running container's JVM; the earlier
            // cache run has already exited.
            while (pid.find())
                jvm = Long.parseLong(pid.group(1));
            // get throws if that JVM is already gone.
            ProcessHandle c2 = ProcessHandle.of(jvm).get();
            c2.parent().get().destroy();
            // This waits up to 60 s for the JVM itself, not its script, to end.
            c2.onExit().get(60, TimeUnit.SECONDS);
            assertTrue(Files.readString(c2Out.toPath()).contains("Exiting..."));
        }
        finally
        {
            client.disconnect();
            String log = c2Out.exists() ? Files.readString(c2Out.toPath()) : "";
            System.out.println(log);
            // Whatever the outcome, every JVM c2 logged is stopped, so none outlives the test.
            Matcher pid = Pattern.compile("Java Process ID: (\\d+)@").matcher(log);
            while (pid.find())
                ProcessHandle.of(Long.parseLong(pid.group(1))).ifPresent(ProcessHandle::destroy);
        }
    }
}
