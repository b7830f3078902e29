package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.gr.RouteInfo;
import progress.message.gr.RouteNodeHolder;
import progress.message.gr.RouteTable;
import progress.message.jclient.QueueConnectionFactory;

/**
 * Dynamic routing: two brokers in child JVMs, each the broker of its own routing
 * node (the licence mock enables routing) with a route to the other; a message sent on node A to
 * NodeB::SomeQueue reaches a receiver of SomeQueue on node B, and one sent to a node no route
 * names goes to node A's dead message queue. Then the route table's choice of route.
 */
@Tag("broker")
class DynamicRoutingJobsTest
{
    static final String USER = "Administrator";
    static final String DMQ = "SonicMQ.deadMessage";

    @TempDir
    static File dir;
    static Process a;
    static Process b;
    static int portA;
    static int portB;

    @BeforeAll
    static void startNodes() throws Exception
    {
        portA = BrokerTestSupport.freePort();
        portB = BrokerTestSupport.freePort();
        // Both ports are chosen before either launch because each node's route names the other's
        // broker and port.
        File dirA = node(portA, "BrokerA", "NodeA", "NodeB=BrokerB@tcp://127.0.0.1:" + portB);
        File dirB = node(portB, "BrokerB", "NodeB", "NodeA=BrokerA@tcp://127.0.0.1:" + portA);
        a = TestBrokerMain.launch(dirA, portA);
        b = TestBrokerMain.launch(dirB, portB);
    }

    @AfterAll
    static void stopNodes() throws Exception
    {
        if (a != null)
            TestBrokerMain.stop(a);
        if (b != null)
            TestBrokerMain.stop(b);
    }

    /** A broker's directory with its extra start properties: its routing node and route, SomeQueue global. */
    private static File node(int port, String broker, String node, String route) throws Exception
    {
        File d = new File(dir, node);
        d.mkdirs();
        Properties p = new Properties();
        p.setProperty("BROKER_NAME", broker);
        p.setProperty("ROUTING_NODE_NAME", node);
        p.setProperty("TEST_ROUTES", route);
        p.setProperty("TEST_GLOBAL_QUEUES", "SomeQueue");
        // TestBrokerMain reads the extra start properties from extra-<port>.properties in the
        // broker's directory.
        try (FileOutputStream out = new FileOutputStream(new File(d, "extra-" + port + ".properties")))
        {
            p.store(out, null);
        }
        return d;
    }

    private static QueueConnection connect(int port) throws JMSException
    {
        QueueConnection c = new QueueConnectionFactory("tcp://127.0.0.1:" + port).createQueueConnection(USER, USER);
        c.start();
        return c;
    }

    @Test
    @Timeout(180)
    void aMessageToARemoteNodesQueueIsDeliveredOnThatNode() throws Exception
    {
        QueueConnection ca = connect(portA);
        QueueConnection cb = connect(portB);
        try
        {
            QueueSession sb = cb.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // The receiver on node B exists before the send, so the routed message has a consumer
            // waiting.
            QueueReceiver receiver = sb.createReceiver(sb.createQueue("SomeQueue"));
            QueueSession sa = ca.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = sa.createSender(sa.createQueue("NodeB::SomeQueue"));
            // The send is persistent, with priority 4 and a time-to-live of 0, which means it
            // never expires.
            sender.send(sa.createTextMessage("routed to node B"), DeliveryMode.PERSISTENT, 4, 0);
            // The 60 s wait covers the routing connection between the two child brokers coming up.
            TextMessage m = (TextMessage) receiver.receive(60000);
            assertNotNull(m, "nothing reached the receiver on node B");
            assertEquals("routed to node B", m.getText());
        }
        finally
        {
            ca.close();
            cb.close();
        }
    }

    @Test
    @Timeout(120)
    void aMessageToAnUnknownNodeGoesToTheDeadMessageQueue() throws Exception
    {
        QueueConnection ca = connect(portA);
        try
        {
            QueueSession sa = ca.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = sa.createSender(sa.createQueue("NodeX::SomeQueue"));
            TextMessage sent = sa.createTextMessage("no such node");
            // Asks for the undelivered message to be kept, which puts it in node A's dead message
            // queue.
            sent.setBooleanProperty("JMS_SonicMQ_preserveUndelivered", true);
            sender.send(sent, DeliveryMode.PERSISTENT, 4, 0);
            Message dead = sa.createReceiver(sa.createQueue(DMQ)).receive(30000);
            assertNotNull(dead, "nothing in node A's dead message queue");
            assertEquals("no such node", ((TextMessage) dead).getText());
            // 3: no route to the message's routing node
            assertEquals(3, dead.getIntProperty("JMS_SonicMQ_undeliveredReasonCode"));
            // The undelivered node is NodeA, where the sender's broker found no route for NodeX.
            assertEquals("NodeA", dead.getStringProperty("JMS_SonicMQ_undeliveredNodeName"));
        }
        finally
        {
            ca.close();
        }
    }

    private static RouteInfo route(String node, String broker, long time, int hops)
    {
        RouteInfo ri = new RouteInfo();
        ri.setNodeName(node);
        ri.setGlobalName("SomeQueue");
        ri.setBrokerName(broker);
        ri.setTimestamp(new Date(time));
        ri.setHops(hops);
        return ri;
    }

    private static RouteTable routeTable(Hashtable nodeTable)
    {
        // The static routing node name is set to NodeA only around the constructor and is restored
        // in finally, even if the constructor throws. This keeps it from leaking into other tests
        // in the JVM.
        String local = Config.ROUTING_NODE_NAME;
        Config.ROUTING_NODE_NAME = "NodeA";
        try
        {
            return new RouteTable(nodeTable);
        }
        finally
        {
            Config.ROUTING_NODE_NAME = local;
        }
    }

    /** A remote node's route: the newest one counts, and on equal age the one with fewer hops. */
    @Test
    void theRouteTableKeepsTheNewestAndThenTheNearestRoute()
    {
        RouteTable rt = routeTable(new Hashtable());
        RouteInfo first = route("NodeB", "BrokerB", 1000, 1);
        // All routes of NodeB for SomeQueue share this hash, even on another broker, so
        // getRoute(hash) finds whichever route is current.
        String hash = first.getHashName();
        assertEquals(RouteTable.ADD, rt.setRoute(first, null));
        // At the same timestamp of 1000, 2 hops loses to the 1 already kept.
        assertEquals(RouteTable.IGNORE, rt.setRoute(route("NodeB", "BrokerB", 1000, 2), null), "as new, farther");
        // 500 is older than 1000, so age outranks hops and even 0 hops is ignored.
        assertEquals(RouteTable.IGNORE, rt.setRoute(route("NodeB", "BrokerB", 500, 0), null), "older");
        RouteInfo nearer = route("NodeB", "BrokerB", 1000, 0);
        assertEquals(RouteTable.REPLACE, rt.setRoute(nearer, null));
        assertSame(nearer, rt.getRoute(hash));
        // A newer timestamp replaces the route even from another broker and with more hops (3
        // against 0).
        RouteInfo newer = route("NodeB", "BrokerC", 2000, 3);
        assertEquals(RouteTable.REPLACE, rt.setRoute(newer, null));
        assertSame(newer, rt.getRoute(hash));

        // A removal dated 1500, older than the kept route's 2000, is ignored.
        assertEquals(RouteTable.IGNORE, rt.removeRoute(route("NodeB", "BrokerC", 1500, 0), false), "an older removal");
        assertSame(newer, rt.getRoute(hash));
        // A removal with the kept route's own timestamp removes it.
        assertEquals(RouteTable.REMOVE, rt.removeRoute(route("NodeB", "BrokerC", 2000, 0), false));
        assertNull(rt.getRoute(hash));
    }

    /**
     * The local node's global queue on several brokers: one instance per broker; the first whose
     * connection has not failed is chosen and put first, the failed one goes last.
     */
    @Test
    void theRouteTableChoosesALocalInstanceWhoseBrokerHasNotFailed()
    {
        Hashtable nodeTable = new Hashtable();
        // b1 and b2 hold the brokers of on1 and on2: failing b1 is what changes the choice away
        // from on1.
        RouteNodeHolder b1 = new RouteNodeHolder("NodeABroker1", null);
        RouteNodeHolder b2 = new RouteNodeHolder("NodeABroker2", null);
        nodeTable.put("NodeABroker1", b1);
        nodeTable.put("NodeABroker2", b2);
        RouteTable rt = routeTable(nodeTable);
        RouteInfo on1 = route("NodeA", "Broker1", 1000, 0);
        RouteInfo on2 = route("NodeA", "Broker2", 1000, 0);
        String hash = on1.getHashName();
        assertEquals(RouteTable.ADD, rt.setRoute(on1, null));
        // On the local node a second broker's instance is added beside the first instead of
        // replacing it.
        assertEquals(RouteTable.ADD, rt.setRoute(on2, null), "another broker's instance");
        assertSame(on1, rt.getRoute(hash));

        b1.setFailed(true);
        assertSame(on2, rt.getRoute(hash));
        assertSame(on2, rt.getAll().nextElement(), "the chosen instance comes first");
        assertSame(on1, on2.getNext(), "the failed one last");

        b1.setFailed(false);
        b2.setFailed(true);
        assertSame(on1, rt.getRoute(hash));
        b1.setFailed(true);
        // With every broker failed the choice does not move, so on1 stays.
        assertSame(on1, rt.getRoute(hash), "all failed: the first stays");
    }
}
