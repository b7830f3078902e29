package progress.message.broker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * A broker in a JVM of its own, for tests that need several brokers or a broker that dies: started
 * through BrokerTestSupport behind the test's licence mock, on a store and recovery log under the
 * given directory and a TCP acceptor at 127.0.0.1:port. It prints {@link #READY} when started; a
 * line "stop" (or the end of its input) stops it cleanly.
 * <p>
 * Usage: TestBrokerMain dir port [name members] (members of an interbroker cluster: name=port,...)
 * <p>
 * A file dir/extra-port.properties, when there is one, adds its entries to the broker's start properties.
 * Its TEST_ROUTES and TEST_GLOBAL_QUEUES make a routing node (see routing), TEST_GLOBAL_SUBSCRIPTIONS
 * its global subscription rules (see globalSubscriptions), TEST_FT_ROLE, TEST_FT_REPLICATION and
 * TEST_FT_PEER_PORT a member of a fault-tolerant pair (see faultTolerance).
 */
public final class TestBrokerMain
{
    static final String READY = "TEST BROKER READY";

    public static void main(String[] args) throws Exception
    {
        BrokerTestSupport broker = new BrokerTestSupport();
        // args[0] is the directory and args[1] the port; with fewer than two arguments main throws
        // before anything starts.
        Properties props = BrokerTestSupport.startProperties(new File(args[0]), Integer.parseInt(args[1]));
        BrokerLicenseMgr lm = BrokerTestSupport.mockLicence();
        props.put("LICENSE_MANAGER", lm);
        // A cluster needs both a name and a member list; a third argument alone is ignored.
        if (args.length > 3)
        {
            // a member of an interbroker cluster: its name, then the members as name=port,...
            lm.m_enableInterbroker = true;
            props.put("BROKER_NAME", args[2]);
            props.put("ENABLE_INTERBROKER", "true");
            props.put("CLUSTER_NAME", "TestCluster");
            Hashtable peers = new Hashtable();
            for (String member : args[3].split(","))
            {
                String[] nameAndPort = member.split("=");
                String url = "tcp://127.0.0.1:" + nameAndPort[1];
                ArrayList urls = new ArrayList();
                urls.add(url);
                Hashtable acceptors = new Hashtable();
                acceptors.put("TestAcceptor", new Vector(urls));
                PeerInfoHolder holder = new PeerInfoHolder(nameAndPort[0], url, Boolean.TRUE, Integer.valueOf(1), urls,
                    acceptors, new Hashtable());
                // Peers are keyed by name; a repeated name keeps only its last port.
                peers.put(nameAndPort[0], new FTPairPeerInfoHolder(holder, null, urls, null));
            }
            props.put("PEER_INFO_HASHTABLE", peers);
        }
        // For example, port 2506 reads dir/extra-2506.properties.
        File extra = new File(args[0], "extra-" + args[1] + ".properties");
        if (extra.exists())
            try (java.io.FileInputStream in = new java.io.FileInputStream(extra))
            {
                // Loaded after the cluster entries, so the file's entries replace any of the same
                // key; their values are strings.
                props.load(in);
            }
        // These three remove their TEST_ keys, so only the object-valued properties built from
        // them reach the broker. They must run after the file is loaded.
        routing(props, lm);
        globalSubscriptions(props);
        faultTolerance(props, lm);
        broker.initComponent(props);
        try
        {
            broker.component.start();
        }
        catch (Throwable t)
        {
            // The trace goes to standard output, which launch captures, and exit code 1 lets
            // launch fail at once instead of waiting 90 s.
            t.printStackTrace(System.out);
            System.exit(1);
        }
        System.out.println(READY + " " + broker.component.getState());
        // launch polls the output file for READY, so it is flushed at once.
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The end of input also stops the broker, e.g. when the launching JVM has gone and its
        // pipe is closed.
        while ((line = in.readLine()) != null && !line.trim().equals("stop"))
            ;
        broker.stop();
        // The exit ends the JVM even if threads the broker started are still running.
        System.exit(0);
    }

    /**
     * Global subscription rules from the extra properties' TEST_GLOBAL_SUBSCRIPTIONS
     * "topic=node,node;topic=node" as GLOBAL_SUBSCRIPTIONS_VECTOR (as ConfigPropertiesPopulator makes it).
     */
    private static void globalSubscriptions(Properties props)
    {
        String rules = (String) props.remove("TEST_GLOBAL_SUBSCRIPTIONS");
        if (rules == null)
            return;
        Vector v = new Vector();
        for (String rule : rules.split(";"))
        {
            // Limit 2: "T.a=NodeB,NodeC;T.b=NodeD" gives holders for T.a (NodeB, NodeC) and T.b
            // (NodeD). A rule without '=' throws.
            String[] topicAndNodes = rule.split("=", 2);
            RemoteSubscriptionHolder holder = new RemoteSubscriptionHolder(topicAndNodes[0]);
            for (String node : topicAndNodes[1].split(","))
                holder.addNode(node);
            v.addElement(holder);
        }
        props.put("GLOBAL_SUBSCRIPTIONS_VECTOR", v);
    }

    /**
     * A routing node's object-valued start properties from two strings of the extra properties:
     * TEST_ROUTES "node=broker@url,..." becomes ROUTES_VECTOR (routes as ConfigPropertiesPopulator
     * makes them for a route without security), and TEST_GLOBAL_QUEUES "name,..." adds global queues.
     * Routes are licensed in the mock then.
     */
    private static void routing(Properties props, BrokerLicenseMgr lm)
    {
        String routes = (String) props.remove("TEST_ROUTES");
        if (routes != null)
        {
            lm.m_enableRouting = true;
            org.mockito.Mockito.when(lm.isRoutingAllowed()).thenReturn(true);
            Vector v = new Vector();
            for (String route : routes.split(","))
            {
                String[] nodeAndRest = route.split("=", 2);
                String[] brokerAndUrl = nodeAndRest[1].split("@", 2);
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeAndRest[0]);
                r.setOutboundBrokerName(brokerAndUrl[0]);
                r.setConnectionURLs(brokerAndUrl[1]);
                r.setUserName("");
                r.setPassword("");
                r.setPropagateJMSXUserID(true);
                v.addElement(r);
            }
            props.put("ROUTES_VECTOR", v);
        }
        String globals = (String) props.remove("TEST_GLOBAL_QUEUES");
        if (globals != null)
            for (String q : globals.split(","))
                ((Hashtable) props.get("QUEUES_HASHTABLE")).put(q,
                    new QueueHolder(q, "AdministrativelyCreated", 1000, 1536, true, false, false));
    }

    /**
     * A fault-tolerant broker's object-valued start properties from strings of the extra properties:
     * TEST_FT_ROLE "primary" or "backup" puts the reference to the peer that makes the broker
     * replicated (as ConfigPropertiesPopulator does), TEST_FT_REPLICATION "primaryPort,backupPort" one
     * replication connection between the two on 127.0.0.1 (REPLCONNS_TABLE), and TEST_FT_PEER_PORT the
     * peer's client acceptor (FTPEER_ACCEPTOR_HOLDER). Fault tolerance is licensed in the mock then.
     */
    private static void faultTolerance(Properties props, BrokerLicenseMgr lm) throws Exception
    {
        String role = (String) props.remove("TEST_FT_ROLE");
        if (role == null)
            return;
        lm.m_enableFaultTolerance = true;
        org.mockito.Mockito.when(lm.isFaultToleranceAllowed()).thenReturn(true);
        // A primary refers to its backup and a backup to its primary, under the same peer path.
        props.put(role.equals("primary") ? "BACKUP_CONFIG_ELEMENT_REF" : "PRIMARY_CONFIG_ELEMENT_REF",
            new com.bradetec.mf.common.config.Reference("/Brokers/TestPeer"));
        // Once TEST_FT_ROLE is set, TEST_FT_REPLICATION is required; without it this throws
        // NullPointerException.
        String[] replPorts = ((String) props.remove("TEST_FT_REPLICATION")).split(",");
        com.bradetec.mf.common.config.IAttributeSet conn =
            org.mockito.Mockito.mock(com.bradetec.mf.common.config.IAttributeSet.class);
        org.mockito.Mockito.when(conn.getAttribute("PRIMARY_ADDR")).thenReturn("127.0.0.1");
        org.mockito.Mockito.when(conn.getAttribute("PRIMARY_PORT")).thenReturn(Integer.valueOf(replPorts[0]));
        org.mockito.Mockito.when(conn.getAttribute("BACKUP_ADDR")).thenReturn("127.0.0.1");
        org.mockito.Mockito.when(conn.getAttribute("BACKUP_PORT")).thenReturn(Integer.valueOf(replPorts[1]));
        Hashtable conns = new Hashtable();
        conns.put("TestReplication",
            com.bradetec.mq.components.ConfigPropertiesPopulator.getReplicationConnDef("TestReplication", conn));
        props.put("REPLCONNS_TABLE", conns);
        // Without TEST_FT_PEER_PORT the URL ends in "null".
        String peerUrl = "tcp://127.0.0.1:" + props.remove("TEST_FT_PEER_PORT");
        AcceptorHolder peer = new AcceptorHolder();
        // The peer acceptor copies this broker's own TestAcceptor properties, so that acceptor
        // must already be in the process-wide holder.
        Acceptor own = (Acceptor) AcceptorHolder.getAcceptorHolder().getAcceptors("TestAcceptor").nextElement();
        peer.addAcceptor("TestAcceptor", "/Acceptors/TestAcceptor",
            new TCPIPAcceptor("TestAcceptor", peerUrl + "#ONLY", peerUrl, own.getProperties()), true, true);
        props.put("FTPEER_ACCEPTOR_HOLDER", peer);
    }

    /**
     * Starts TestBrokerMain in a child JVM on the test class path, its output in dir/broker-port.out,
     * and waits until it is ready (or fails, with its output).
     */
    static Process launch(File dir, int port, String... clusterArgs) throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        // The same Java and class path as the test, so the child finds the test classes and
        // Mockito.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(TestBrokerMain.class.getName());
        cmd.add(dir.getPath());
        cmd.add(String.valueOf(port));
        cmd.addAll(java.util.Arrays.asList(clusterArgs));
        File out = new File(dir, "broker-" + port + ".out");
        // Standard error is merged into the file, so a failed start's trace is in the exception
        // text. Standard input stays a pipe for stop.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        // 90 s in all, re-reading the whole file every 200 ms.
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end)
        {
            String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            if (text.contains(READY))
                return p;
            // READY is checked first, so a broker that printed it and then exited still counts as
            // started.
            if (!p.isAlive())
                throw new IllegalStateException("the broker exited (" + p.exitValue() + "):\n" + text);
            Thread.sleep(200);
        }
        // Killed before throwing, so no stray JVM keeps the port or the store.
        p.destroyForcibly().waitFor();
        throw new IllegalStateException("the broker did not start:\n"
            + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    /** Kills the broker's JVM: no shutdown of the broker, no shutdown hooks. */
    static void kill(Process p) throws InterruptedException
    {
        // Waits at most 30 s and returns whether or not the process has ended.
        p.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
    }

    /** Stops the broker cleanly; kills it if it has not stopped in 30 s. */
    static void stop(Process p) throws Exception
    {
        if (!p.isAlive())
            return;
        try
        {
            // The child stops on the line "stop" or at the end of its input.
            p.getOutputStream().write("stop\n".getBytes(StandardCharsets.US_ASCII));
            p.getOutputStream().flush();
        }
        catch (java.io.IOException e)
        {
            // gone already
        }
        if (!p.waitFor(30, TimeUnit.SECONDS))
            kill(p);
    }
}
