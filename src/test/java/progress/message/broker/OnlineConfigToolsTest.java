package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.config.upgrade.FindDependencies;
import com.bradetec.mf.common.config.upgrade.Migrate;
import com.bradetec.mf.framework.agent.ci.LaunchContainer;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import com.bradetec.mq.mgmtapi.config.IQueuesBean;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import com.bradetec.mx.config.tools.admin.ConfigCommandLine;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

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
 * The config tools online: a domain manager container (a child JVM) hosts the
 * directory service of a domain seeded with the storage hints of its config types, managed through
 * the harness broker. The management API creates a broker with a queue and a container that runs
 * it, reads them back, updates and deletes in transactions and refuses a bad value; upgradeProps
 * (FindDependencies) writes the upgrade properties of that container and upgrade (Migrate) sets up
 * its 8.5 working directory from them.
 */
@Tag("broker")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnlineConfigToolsTest
{
    /** The types the upgrade tools look up by type, each stored in a directory of its own. */
    static final String[] HINTED_TYPES = { "MF_ACTIVATION_DAEMON", "MF_AUTHENTICATION_DOMAIN", "MF_CONTAINER_COLLECTION",
        "MF_COMPONENT_COLLECTION", "MF_COLLECTION_MONITOR", "MF_AGENT_MANAGER", "MF_BACKUP_AGENT_MANAGER",
        "MF_BACKUP_DIRECTORY_SERVICE", "MF_LOGGER", "MF_HOST_MANAGER", "MQ_BROKER", "MQ_BACKUPBROKER", "MQ_CLUSTER",
        "MQ_AUTHORIZATION_POLICY", "MQ_CERTIFICATES_STORE", "MQ_WS_PROTOCOL" };

    @TempDir
    static File dir;

    static int port;
    static BrokerTestSupport broker = new BrokerTestSupport();
    static Process container;
    static File containerOut;

    static String hint(String type, String directory)
    {
        // For example, hint("MQ_BROKER", "/Types/MQ_BROKER") stores MQ_BROKER's elements under
        // /Types/MQ_BROKER. The directory goes in CDATA.
        return "<AttributeSet><AttributeName name=\"" + type + "\"/><Attribute name=\"HINT_DIRECTORY\" type=\"string\"><![CDATA["
            + directory + "]]></Attribute></AttributeSet>";
    }

    /** The shipped seed without the broker and host manager, its container in /Containers, its DS in /DS, with storage hints. */
    static String seed(String text)
    {
        // The container's references to the broker and host manager are dropped, because their
        // elements are cut below.
        text = text.replace("<AttributeSet><AttributeName name=\"BROKER\"/><Attribute name=\"CONFIG_REF\" type=\"reference\" value=\"/c/b1\"/></AttributeSet>", "");
        text = text.replace("<AttributeSet><AttributeName name=\"HOST MANAGER\"/><Attribute name=\"CONFIG_REF\" type=\"reference\" value=\"/c/hm\"/></AttributeSet>", "");
        // Everything from the /c/b1 element onward is cut and the domain closed again. If that
        // element is missing, indexOf gives -1 and substring throws.
        text = text.substring(0, text.indexOf("<ConfigElement><ElementID name=\"/c/b1\"")) + "</Domain>";
        // Each hinted type gets its own directory under /Types, next to /Containers and /DS.
        StringBuilder dirs = new StringBuilder("<Directory name=\"/Containers\"/><Directory name=\"/DS\"/><Directory name=\"/Types\"/>");
        StringBuilder hints = new StringBuilder(hint("MF_CONTAINER", "/Containers") + hint("MF_DIRECTORY_SERVICE", "/DS"));
        for (String type : HINTED_TYPES)
        {
            dirs.append("<Directory name=\"/Types/").append(type).append("\"/>");
            hints.append(hint(type, "/Types/" + type));
        }
        String hintsElement = "<ConfigElement><ElementID name=\"/_MFSchema/storage_hints\" type=\"storage_hints\" releaseVersion=\"100\"/>"
            + "<AttributeSet><AttributeSet><AttributeName name=\"HINTS_ATTRIBUTE\"/>" + hints + "</AttributeSet></AttributeSet></ConfigElement>";
        // The /c directory gives way to the new directories and the hints element, and c1 and ds
        // move to match the hints for their types.
        return text.replace("<Directory name=\"/c\"/>", dirs + hintsElement).replace("/c/c1", "/Containers/c1").replace("/c/ds", "/DS/ds");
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

        File work = new File(dir, "c1");
        new File(work, "dom").mkdirs();
        for (String name : new String[] { "container.ini", "ds.xml", "seed.xml" })
        {
            try (InputStream in = OnlineConfigToolsTest.class.getResourceAsStream("/domain/" + name))
            {
                // The resources name the default port 2506; it is rewritten to the harness
                // broker's port so everything connects to it.
                String text = new String(in.readAllBytes(), "UTF-8").replace("tcp://127.0.0.1:2506", "tcp://127.0.0.1:" + port);
                Files.writeString(new File(work, name).toPath(), name.equals("seed.xml") ? seed(text) : text.replace("/c/c1", "/Containers/c1"));
            }
        }
        // Seeds the directory service directly from its files, then lists /Containers to prove c1
        // landed there.
        Files.writeString(new File(work, "script.txt").toPath(), "direct-connect ds.xml\nseed-ds seed.xml\nlist /Containers\ndisconnect\nexit\n");
        File shell = new File(work, "shell.txt");
        // waitFor gives false on timeout, so a hung config shell fails here.
        assertTrue(ManagementJobsTest.run(work, shell, ConfigCommandLine.class.getName(), "-s", "script.txt").waitFor(120, TimeUnit.SECONDS));
        assertTrue(Files.readString(shell.toPath()).contains("Listing for path /Containers ...\n    /Containers/c1"), Files.readString(shell.toPath()));

        containerOut = new File(work, "out.txt");
        container = ManagementJobsTest.run(work, containerOut, LaunchContainer.class.getName());
        // The container counts as up only once its output shows this line.
        ManagementJobsTest.waitFor(containerOut, "...startup complete", 120);
    }

    @AfterAll
    static void stop() throws Exception
    {
        if (container != null)
        {
            // A polite stop first; a forced kill follows only after 30 seconds without exit.
            container.destroy();
            if (!container.waitFor(30, TimeUnit.SECONDS))
                container.destroyForcibly();
        }
        broker.stop();
    }

    MQMgmtBeanFactory connect() throws Exception
    {
        MQMgmtBeanFactory factory = new MQMgmtBeanFactory();
        factory.connect(ManagementJobsTest.DOMAIN, "tcp://127.0.0.1:" + port, "Administrator", "Administrator");
        // The config types of both namespaces must be parsed before beans of those types can be
        // made.
        factory.getConfigServer().parseConfigTypes("urn:mf:config", getClass().getResource("/schema/mf/mf.xsd").toString());
        factory.getConfigServer().parseConfigTypes("urn:mq:config", getClass().getResource("/schema/mq/mq.xsd").toString());
        return factory;
    }

    @Test
    @Order(1)
    @Timeout(180)
    void managementApiOnARunningDomain() throws Exception
    {
        MQMgmtBeanFactory mq = connect();
        mq.createFolder("/Brokers");
        IBrokerBean b2 = mq.createBrokerBean("/Brokers/b2");
        b2.setBrokerName("b2");
        IQueuesBean.IQueueAttributes q = b2.getQueuesBean().getQueues().createQueue();
        q.setQueueName("orders");
        q.setQueueMaxSize(500);
        b2.getQueuesBean().getQueues().addQueue("orders", q);
        mq.saveBrokerBean(b2);
        IBrokerBean b3 = mq.createBrokerBean("/Brokers/b3");
        b3.setBrokerName("b3");
        mq.saveBrokerBean(b3);
        IContainerBean c2 = mq.createContainerBean("/Containers/c2");
        c2.setStringAttribute("DOMAIN_NAME", ManagementJobsTest.DOMAIN);
        c2.setStringAttribute("CONTAINER_NAME", "c2");
        // A non-numeric MAX_THREADS is refused when set, before anything is saved.
        assertThrows(MgmtException.class, () -> c2.setStringAttribute("MAX_THREADS", "many"));
        IContainerBean.IStartupParams component = c2.getComponents().createEntry();
        component.setConfigRef(b2);
        c2.getComponents().addEntry("BROKER", component);
        mq.saveContainerBean(c2);
        // The saves so far go in as one commit; the reconnect below reads only what was committed.
        mq.commit();
        mq.disconnect();

        mq = connect();
        IBrokerBean read = mq.getBrokerBean("/Brokers/b2");
        assertEquals(500, read.getQueuesBean().getQueues().getQueue("orders").getQueueMaxSize());
        // The broker reference reads back as the broker's _Default configuration under
        // /Brokers/b2.
        assertEquals("/Brokers/b2/_Default", mq.getContainerBean("/Containers/c2").getComponents().getEntry("BROKER").getConfigRef().getConfigBeanName());
        read.setBrokerName("b2x");
        mq.saveBrokerBean(read);
        mq.deleteBrokerBean(mq.getBrokerBean("/Brokers/b3"));
        mq.commit();
        mq.disconnect();

        // A new variable is needed because the lambda below cannot capture the reassigned mq.
        MQMgmtBeanFactory mq3 = connect();
        assertEquals("b2x", mq3.getBrokerBean("/Brokers/b2").getBrokerName());
        // b3 is gone after the committed delete, so looking it up throws.
        assertThrows(MgmtException.class, () -> mq3.getBrokerBean("/Brokers/b3"));
        mq3.disconnect();
    }

    @Test
    @Order(2)
    @Timeout(240)
    void upgradePropsThenUpgradeOfAContainer() throws Exception
    {
        // sonic.home with the 8.5 launcher's container templates; c2's previous working directory
        // with its start script, broker store and recovery log
        File home = new File(dir, "home");
        File templates = new File(home, "Launcher/8.5/container_templates");
        templates.mkdirs();
        // The shipped template directory is found through one known file in it.
        File shipped = new File(getClass().getResource("/Launcher/8.5/container_templates/launchcontainer.sh").toURI()).getParentFile();
        for (File f : shipped.listFiles())
            Files.copy(f.toPath(), new File(templates, f.getName()).toPath());
        File old = new File(dir, "c2old");
        new File(old, "SonicMQStore").mkdirs();
        new File(old, "log").mkdirs();
        Files.copy(new File(templates, "launchcontainer.sh").toPath(), new File(old, "launchcontainer.sh").toPath());

        File props = new File(home, "upgrade.properties");
        File out = new File(home, "upgradeProps.txt");
        // FindDependencies runs in a child JVM with sonic.home pointing at the prepared home.
        Process p = ManagementJobsTest.run(home, out, "-Dsonic.home=" + home, FindDependencies.class.getName(), "-url", "tcp://127.0.0.1:" + port,
            "-u", "Administrator", "-p", "Administrator", "-d", ManagementJobsTest.DOMAIN, "-f", props.getPath(), "/Containers/c2");
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertTrue(Files.readString(out.toPath()).contains("upgradeProps writing out properties file " + props.getCanonicalPath() + "...done"),
            Files.readString(out.toPath()));
        Properties upgrade = new Properties();
        try (InputStream in = Files.newInputStream(props.toPath()))
        {
            upgrade.load(in);
        }
        assertEquals("/Containers/c2", upgrade.getProperty("root.list"));
        assertEquals("tcp://127.0.0.1:" + port, upgrade.getProperty("ds.url"));
        // The store path is written relative to the container's working directory.
        assertEquals("./SonicMQStore", upgrade.getProperty("c2.mqstore.db.connect"));

        // the user names the container's previous working directory (and a shorter request timeout,
        // which bounds the ping of the stopped container c2), then runs the upgrade
        Files.writeString(props.toPath(), Files.readString(props.toPath()).replace("c2.previous.working.directory=", "c2.previous.working.directory=" + old.getPath())
            .replace("request.timeout=60", "request.timeout=10"));
        out = new File(home, "upgrade.txt");
        p = ManagementJobsTest.run(home, out, "-Dsonic.home=" + home, Migrate.class.getName(), props.getPath());
        assertTrue(p.waitFor(180, TimeUnit.SECONDS));
        String log = Files.readString(out.toPath());
        assertTrue(log.contains("upgrade creating launch scripts and container working area for /Containers/c2...done"), log);
        assertFalse(log.contains("upgrade error"), log);
        // The upgrade creates the new working directory as <domain>.c2 under home/Containers.
        File c2 = new File(home, "Containers/" + ManagementJobsTest.DOMAIN + ".c2");
        assertTrue(Files.readString(new File(c2, "container.ini").toPath()).contains("CONTAINER_PATH=/Containers/c2"));
        assertTrue(new File(c2, "launchcontainer.sh").exists());
        assertTrue(new File(c2, "SonicMQStore").isDirectory());
    }
}
