package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.broker.loadbalancing.IBrokerContext;
import progress.message.broker.loadbalancing.IConnectionContext;
import progress.message.jclient.ConnectionFactory;

/**
 * Load balancing across a cluster: a client that asks for load balancing at connect
 * time is kept or redirected by the broker's configured balancer (LOAD_BALANCER, default RoundRobin;
 * on by default in a cluster), so the clients asking one member are spread over the members in the
 * balancer's order. Then the balancers' order by weight and by acceptor.
 */
@Tag("broker")
class LoadBalancingJobsTest
{
    static final String USER = "Administrator";

    @TempDir
    static File dir;

    @Test
    @Timeout(300)
    void clientsAskingOneMemberAreSpreadOverTheClusterInRoundRobinOrder() throws Exception
    {
        int portA = BrokerTestSupport.freePort();
        int portB = BrokerTestSupport.freePort();
        // Both brokers get the same member list, each naming the other's port.
        String members = "BrokerA=" + portA + ",BrokerB=" + portB;
        File dirA = new File(dir, "a");
        File dirB = new File(dir, "b");
        dirA.mkdirs();
        dirB.mkdirs();
        String urlA = "tcp://127.0.0.1:" + portA;
        String urlB = "tcp://127.0.0.1:" + portB;
        // the client reports the broker it is connected to as host:port
        String hostPortA = "127.0.0.1:" + portA;
        String hostPortB = "127.0.0.1:" + portB;
        Process a = TestBrokerMain.launch(dirA, portA, "BrokerA", members);
        // Stays null until B is launched, so the finally block stops only brokers that started.
        Process b = null;
        List<Connection> connections = new ArrayList<Connection>();
        try
        {
            b = TestBrokerMain.launch(dirB, portB, "BrokerB", members);
            ConnectionFactory lbFactory = new ConnectionFactory(urlA);
            lbFactory.setLoadBalancing(true);
            // B is a balancing target once A knows it as an active neighbor: connect until one is redirected
            Connection first = null;
            // At most 60 tries 500 ms apart, so A has about 30 s to come to know B as an active
            // neighbor.
            for (int i = 0; i < 60 && first == null; i++)
            {
                Connection c = lbFactory.createConnection(USER, USER);
                // Every connection is kept, so all are closed before the brokers stop, including
                // those that stayed on A.
                connections.add(c);
                if (hostPortB.equals(brokerURL(c)))
                    first = c;
                else
                    Thread.sleep(500);
            }
            assertNotNull(first, "no client was redirected to the other member");
            // from then on RoundRobin alternates: the local broker (weight 1, one URL), then B
            List<String> order = new ArrayList<String>();
            // The first redirect went to B, so the turn now starts again at A.
            for (int i = 0; i < 4; i++)
            {
                Connection c = lbFactory.createConnection(USER, USER);
                connections.add(c);
                order.add(brokerURL(c));
            }
            assertEquals(List.of(hostPortA, hostPortB, hostPortA, hostPortB), order);

            // the redirected client works on B: what it sends there is received there
            Session s = first.createSession(false, Session.AUTO_ACKNOWLEDGE);
            s.createProducer(s.createQueue(BrokerTestSupport.QUEUE)).send(s.createTextMessage("via the balancer"));
            // A plain factory with no load balancing, so this connection stays on B and proves the
            // message is stored there.
            Connection plainB = new ConnectionFactory(urlB).createConnection(USER, USER);
            connections.add(plainB);
            MessageConsumer consumer = plainB.createSession(false, Session.AUTO_ACKNOWLEDGE)
                .createConsumer(s.createQueue(BrokerTestSupport.QUEUE));
            plainB.start();
            TextMessage m = (TextMessage) consumer.receive(10000);
            assertNotNull(m, "the message sent over the redirected connection is not on B");
            assertEquals("via the balancer", m.getText());
        }
        finally
        {
            for (Connection c : connections)
                close(c);
            TestBrokerMain.stop(a);
            if (b != null)
                TestBrokerMain.stop(b);
        }
    }

    /** Local weight 2 with one URL, then a member of weight 1 with two URLs: each URL once per turn. */
    @Test
    void roundRobinGivesEachMemberItsWeightAndWalksItsUrls()
    {
        // Local weight 2 means two connects stay (null means no redirect). The other member has
        // weight 1 but two URLs, so its turn gives u1, then u2 on the next cycle. Eight connects
        // make two cycles of four: null, null, u1, u2.
        IBrokerContext local = broker("u0", 2);
        IBrokerContext other = broker("u1,u2", 1);
        // The balancer takes the members from getBrokerContexts(true).
        when(local.getBrokerContexts(true)).thenReturn(new IBrokerContext[] { other });
        RoundRobin rr = new RoundRobin();
        rr.initialize(local);
        List<String> order = new ArrayList<String>();
        for (int i = 0; i < 8; i++)
            order.add(connect(rr, "acc"));
        assertEquals(java.util.Arrays.asList(null, null, "u1", "u2", null, null, "u1", "u2"), order);

        // no members (or only weightless ones): nobody is redirected
        when(local.getBrokerContexts(true)).thenReturn(new IBrokerContext[0]);
        assertNull(connect(rr, "acc"));
    }

    /** RoundRobinByAcceptor keeps a turn per acceptor; RoundRobin shares one turn over all acceptors. */
    @Test
    void roundRobinByAcceptorKeepsATurnPerAcceptor()
    {
        IBrokerContext local = broker("u0", 1);
        IBrokerContext other = broker("u1", 1);
        when(local.getBrokerContexts(true)).thenReturn(new IBrokerContext[] { other });
        RoundRobinByAcceptor byAcceptor = new RoundRobinByAcceptor();
        byAcceptor.initialize(local);
        // Acceptors x and y each start a turn of their own: the first connect on each stays, the
        // second goes to u1.
        assertNull(connect(byAcceptor, "x"));
        assertNull(connect(byAcceptor, "y"));
        assertEquals("u1", connect(byAcceptor, "x"));
        assertEquals("u1", connect(byAcceptor, "y"));

        RoundRobin shared = new RoundRobin();
        shared.initialize(local);
        // With one shared turn, y gets the redirect that follows x's stay.
        assertNull(connect(shared, "x"));
        assertEquals("u1", connect(shared, "y"));
    }

    private static IBrokerContext broker(String urls, int weight)
    {
        IBrokerContext ctx = mock(IBrokerContext.class);
        when(ctx.getRedirectURLs(anyString())).thenReturn(urls);
        when(ctx.getLoadBalancingWeight()).thenReturn(weight);
        return ctx;
    }

    private static String connect(LoadBalancer lb, String acceptor)
    {
        IConnectionContext cctx = mock(IConnectionContext.class);
        when(cctx.getAcceptorName()).thenReturn(acceptor);
        // The URL is captured through the answer. verify then requires exactly one setNewBrokerURL
        // call with that value, so a balancer must call it even to keep a client, passing null.
        String[] url = new String[1];
        doAnswer(inv -> url[0] = inv.getArgument(0)).when(cctx).setNewBrokerURL(any());
        lb.onConnect(cctx);
        verify(cctx).setNewBrokerURL(url[0]);
        return url[0];
    }

    private static String brokerURL(Connection c)
    {
        // The client library's Connection reports the broker it is on as host:port.
        return ((progress.message.jclient.Connection) c).getBrokerURL();
    }

    private static void close(Connection c)
    {
        try
        {
            c.close();
        }
        catch (JMSException | RuntimeException e)
        {
            // the broker is gone
        }
    }
}
