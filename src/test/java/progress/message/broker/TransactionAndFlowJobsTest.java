package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.Constants;
import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.RejectionListener;
import progress.message.jclient.xa.XAQueueConnectionFactory;

/**
 * The broker's transaction, dead message, flow control and rejection jobs, each through the JMS
 * client library against one broker on 127.0.0.1 (started behind the licence check by the harness).
 */
@Tag("broker")
class TransactionAndFlowJobsTest
{
    static final String DMQ = "SonicMQ.deadMessage";

    @TempDir
    static File dir;

    /**
     * One broker for all tests; each test uses its own queue, so no test receives another's
     * messages.
     */
    static BrokerTestSupport broker = new BrokerTestSupport();
    static String url;
    static QueueConnection qc;
    static QueueSession plain;

    @BeforeAll
    static void start() throws Exception
    {
        int port = BrokerTestSupport.freePort();
        url = "tcp://127.0.0.1:" + port;
        Properties props = BrokerTestSupport.startProperties(dir, port);
        Hashtable queues = (Hashtable) props.get("QUEUES_HASHTABLE");
        for (String q : new String[] { "TxQ", "XaQ", "ExpQ", "RejQ" })
            queues.put(q, new QueueHolder(q, "AdministrativelyCreated", 1000, 1536, false, false, false));
        // a small queue (2 KB): a fast producer fills it and waits
        queues.put("FlowQ", new QueueHolder("FlowQ", "AdministrativelyCreated", 2, 1, false, false, false));
        props.put("LICENSE_MANAGER", BrokerTestSupport.mockLicence());
        broker.initComponent(props);
        broker.component.start();
        qc = new QueueConnectionFactory(url).createQueueConnection("Administrator", "Administrator");
        plain = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        // The connection starts after the session exists, so receivers created later get messages
        // at once.
        qc.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        if (qc != null)
            qc.close();
        broker.stop();
    }

    static String text(Message m) throws JMSException
    {
        return m == null ? null : ((TextMessage) m).getText();
    }

    @Test
    @Timeout(60)
    void transactedSessionDeliversOnCommitOnlyAndRedeliversARolledBackReceive() throws Exception
    {
        javax.jms.Queue q = plain.createQueue("TxQ");
        QueueReceiver r = plain.createReceiver(q);
        QueueSession tx = qc.createQueueSession(true, Session.SESSION_TRANSACTED);
        QueueSender s = tx.createSender(q);

        s.send(tx.createTextMessage("dropped"));
        tx.rollback();
        s.send(tx.createTextMessage("committed"));
        // Each null receive only shows that nothing came within its wait.
        assertNull(r.receive(500), "nothing is delivered before the commit");
        tx.commit();
        assertEquals("committed", text(r.receive(5000)));
        assertNull(r.receive(500), "the rolled back send is dropped");
        r.close();

        // a transacted receive that is rolled back comes again, marked redelivered
        plain.createSender(q).send(plain.createTextMessage("again"));
        QueueReceiver tr = tx.createReceiver(q);
        Message first = tr.receive(5000);
        assertEquals("again", text(first));
        assertFalse(first.getJMSRedelivered());
        tx.rollback();
        Message second = tr.receive(5000);
        assertEquals("again", text(second));
        assertTrue(second.getJMSRedelivered());
        // One rollback gives a delivery count of 2.
        assertEquals(2, second.getIntProperty("JMSXDeliveryCount"));
        plain.createSender(q).send(plain.createTextMessage("more"));
        assertEquals("more", text(tr.receive(5000)));
        // The commit consumes both "again" and "more".
        tx.commit();
        assertNull(tr.receive(500));

        // the committed receives are consumed; one rolled back before the close comes to a new
        // consumer, redelivered
        plain.createSender(q).send(plain.createTextMessage("back"));
        assertEquals("back", text(tr.receive(5000)));
        tx.rollback();
        // Closing the session after the rollback hands "back" to the next consumer.
        tx.close();
        QueueReceiver next = plain.createReceiver(q);
        Message back = next.receive(5000);
        assertEquals("back", text(back));
        assertTrue(back.getJMSRedelivered());
        assertNull(next.receive(1000), "a committed receive is not delivered again");
        next.close();
    }

    @Test
    @Timeout(60)
    void xaBranchIsPreparedRecoveredCommittedOrRolledBack() throws Exception
    {
        XAQueueConnection xc = new XAQueueConnectionFactory(url)
            .createXAQueueConnection("Administrator", "Administrator");
        try
        {
            XAQueueSession xs = xc.createXAQueueSession();
            XAResource xr = xs.getXAResource();
            QueueSession s = xs.getQueueSession();
            javax.jms.Queue q = plain.createQueue("XaQ");
            QueueSender sender = s.createSender(q);
            QueueReceiver r = plain.createReceiver(q);
            xc.start();

            // Each branch has its own global id, so recover can tell x1 and x2 apart.
            Xid x1 = new TestXid(1), x2 = new TestXid(2);
            xr.start(x1, XAResource.TMNOFLAGS);
            sender.send(s.createTextMessage("xa commit"));
            xr.end(x1, XAResource.TMSUCCESS);
            assertEquals(XAResource.XA_OK, xr.prepare(x1));
            assertNull(r.receive(500), "a prepared branch is not delivered");
            // One call with both flags scans every prepared branch the broker holds.
            assertTrue(Arrays.asList(xr.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)).contains(x1));
            xr.commit(x1, false);
            assertEquals("xa commit", text(r.receive(5000)));

            xr.start(x2, XAResource.TMNOFLAGS);
            sender.send(s.createTextMessage("xa rollback"));
            xr.end(x2, XAResource.TMSUCCESS);
            assertEquals(XAResource.XA_OK, xr.prepare(x2));
            assertTrue(Arrays.asList(xr.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)).contains(x2));
            xr.rollback(x2);
            assertFalse(Arrays.asList(xr.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)).contains(x2));
            assertNull(r.receive(500), "a rolled back branch is dropped");

            // one phase: commit without prepare; a branch the broker does not know is refused
            Xid x3 = new TestXid(3);
            xr.start(x3, XAResource.TMNOFLAGS);
            sender.send(s.createTextMessage("xa one phase"));
            xr.end(x3, XAResource.TMSUCCESS);
            xr.commit(x3, true);
            assertEquals("xa one phase", text(r.receive(5000)));
            // TestXid(9) never started, so the broker does not know it.
            XAException unknown = assertThrows(XAException.class, () -> xr.commit(new TestXid(9), false));
            assertEquals(XAException.XAER_NOTA, unknown.errorCode);

            // a branch ended with TMFAIL is reported rolled back at its prepare
            Xid x4 = new TestXid(4);
            xr.start(x4, XAResource.TMNOFLAGS);
            sender.send(s.createTextMessage("xa failed"));
            xr.end(x4, XAResource.TMFAIL);
            XAException rolledBack = assertThrows(XAException.class, () -> xr.prepare(x4));
            assertEquals(XAException.XA_RBROLLBACK, rolledBack.errorCode);
            r.close();
        }
        finally
        {
            xc.close();
        }
    }

    @Test
    @Timeout(60)
    void expiredMessageIsNotDeliveredAndAPreservedOneGoesToTheDeadMessageQueue() throws Exception
    {
        javax.jms.Queue q = plain.createQueue("ExpQ");
        QueueSender s = plain.createSender(q);
        TextMessage kept = plain.createTextMessage("preserved");
        kept.setBooleanProperty("JMS_SonicMQ_preserveUndelivered", true);
        // Persistent, priority 4, time to live 300 ms; the 1 s sleep below lets both expire before
        // any receiver exists.
        s.send(kept, DeliveryMode.PERSISTENT, 4, 300);
        s.send(plain.createTextMessage("expires"), DeliveryMode.PERSISTENT, 4, 300);
        Thread.sleep(1000);

        QueueReceiver r = plain.createReceiver(q);
        assertNull(r.receive(1000), "an expired message is not delivered");
        r.close();

        QueueReceiver dmq = plain.createReceiver(plain.createQueue(DMQ));
        // Up to 10 s for the broker to move the expired message to the dead message queue.
        Message dead = dmq.receive(10000);
        assertEquals("preserved", text(dead));
        assertEquals(1, dead.getIntProperty("JMS_SonicMQ_undeliveredReasonCode"), "reason: expired");
        assertNull(dmq.receive(500), "the expired message without the flag is not preserved");
        dmq.close();
    }

    @Test
    @Timeout(60)
    void fastProducerWaitsOnAFullQueueUntilTheConsumerDrainsIt() throws Exception
    {
        final int count = 10;
        AtomicInteger sent = new AtomicInteger();
        List<Throwable> failed = new CopyOnWriteArrayList<Throwable>();
        QueueConnection pc = new QueueConnectionFactory(url).createQueueConnection("Administrator", "Administrator");
        try
        {
            QueueSession ps = pc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = ps.createSender(ps.createQueue("FlowQ"));
            // Ten bodies of 900 characters each, far more than the 2 KB FlowQ holds, so the
            // producer must wait before sending them all.
            char[] body = new char[900];
            Arrays.fill(body, 'x');
            Thread producer = new Thread(() -> {
                try
                {
                    for (int i = 0; i < count; i++)
                    {
                        sender.send(ps.createTextMessage(new String(body)));
                        sent.incrementAndGet();
                    }
                }
                catch (Throwable t)
                {
                    failed.add(t);
                }
            });
            producer.start();
            // After 2 s the producer must still be alive and short of ten sends; this is a timing
            // check.
            Thread.sleep(2000);
            assertTrue(producer.isAlive(), "the producer waits on the full queue");
            int blockedAt = sent.get();
            assertTrue(blockedAt < count, "sent " + blockedAt);

            QueueReceiver r = plain.createReceiver(plain.createQueue("FlowQ"));
            // All ten arrive, including those the producer could send only after the queue was
            // drained.
            for (int i = 0; i < count; i++)
                assertNotNull(r.receive(10000), "message " + i);
            producer.join(10000);
            assertFalse(producer.isAlive(), "released when the consumer drained the queue");
            assertEquals(count, sent.get());
            assertTrue(failed.isEmpty(), failed.toString());
            r.close();
        }
        finally
        {
            pc.close();
        }
    }

    @Test
    @Timeout(60)
    void rejectionListenerGetsAnAsynchronousSendTheBrokerRefused() throws Exception
    {
        QueueConnectionFactory f = new QueueConnectionFactory(url);
        // Asynchronous sends return without the broker's answer, so a refusal can arrive only
        // through the rejection listener.
        f.setAsynchronousDeliveryMode(Constants.ASYNC_DELIVERY_MODE_ENABLED);
        QueueConnection c = f.createQueueConnection("Administrator", "Administrator");
        List<Message> rejected = new CopyOnWriteArrayList<Message>();
        List<JMSException> why = new CopyOnWriteArrayList<JMSException>();
        try
        {
            ((progress.message.jclient.Connection) c).setRejectionListener(new RejectionListener()
            {
                public void onRejectedMessage(Message message, JMSException exception)
                {
                    rejected.add(message);
                    why.add(exception);
                }
            });
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // an unbound sender opens no queue: the asynchronous send returns and the broker's
            // refusal of the unknown queue comes to the listener
            QueueSender unbound = s.createSender(null);
            unbound.send(s.createQueue("NoSuchQueue"), s.createTextMessage("refused"));
            unbound.send(s.createQueue("RejQ"), s.createTextMessage("accepted"));
            // a non-persistent one comes back in the broker's rejection ack
            unbound.send(s.createQueue("NoSuchQueue"), s.createTextMessage("refused too"),
                DeliveryMode.NON_PERSISTENT, 4, 0);
            long end = System.currentTimeMillis() + 10000;
            // Up to 10 s for both refusals, polled every 100 ms.
            while (rejected.size() < 2 && System.currentTimeMillis() < end)
                Thread.sleep(100);
            assertEquals(2, rejected.size());
            // The refusals arrive in send order.
            assertEquals("refused", text(rejected.get(0)));
            assertEquals("refused too", text(rejected.get(1)));
            assertNotNull(why.get(0));
            assertNotNull(why.get(1));
            // The accepted send, made between the two refused ones, is still delivered.
            assertEquals("accepted", text(plain.createReceiver(plain.createQueue("RejQ")).receive(5000)));
        }
        finally
        {
            c.close();
        }
    }

    /**
     * A tracked subscriber below the publisher's minimum priority that rises above it raises the
     * minimum, so the publisher is held back to the new one.
     */
    @Test
    void aSubscriberRisingAboveTheMinimumPublishPriorityRaisesIt()
    {
        // No publisher and a flow control that does nothing, so only the limiter's priority
        // bookkeeping runs.
        PublishLimiter limiter = new PublishLimiter()
        {
            public IClientContext getPublisherCC()
            {
                return null;
            }

            public boolean isPublisherAdminClient()
            {
                return false;
            }

            public void sendFlowControl(int prio)
            {
            }
        };
        IClientContext held = subscriber(), low = subscriber();
        limiter.addSubscriber(held, 4);
        limiter.addSubscriber(low, 2);
        // Subscribers at 4 and 2; the one at 2 rises to 7, and the minimum must then be 7.
        limiter.subscriberPrioChange(low, 7);
        assertEquals(7, limiter.getMinPublishPriority());
    }

    /** A subscriber's client context that is no group subscription member. */
    static IClientContext subscriber()
    {
        return (IClientContext) java.lang.reflect.Proxy.newProxyInstance(IClientContext.class.getClassLoader(),
            new Class[] { IClientContext.class }, (proxy, m, args) -> m.getReturnType() == boolean.class ? false : null);
    }

    /** A branch id as a transaction manager gives it. */
    static final class TestXid implements Xid
    {
        final byte[] gtrid;

        TestXid(int n)
        {
            // The id is ASCII text, so its bytes do not depend on the default charset.
            gtrid = ("j2-gtrid-" + n).getBytes();
        }

        public int getFormatId()
        {
            return 4660;
        }

        public byte[] getGlobalTransactionId()
        {
            return gtrid;
        }

        public byte[] getBranchQualifier()
        {
            return new byte[] { 1 };
        }

        /**
         * Any Xid with the same format, global id and qualifier is equal, so the Xid objects
         * recover returns match through contains.
         */
        public boolean equals(Object o)
        {
            return o instanceof Xid && ((Xid) o).getFormatId() == getFormatId()
                && Arrays.equals(((Xid) o).getGlobalTransactionId(), gtrid)
                && Arrays.equals(((Xid) o).getBranchQualifier(), getBranchQualifier());
        }

        public int hashCode()
        {
            // Only the global id is hashed; equal Xids have equal global ids, so this agrees with
            // equals.
            return Arrays.hashCode(gtrid);
        }
    }
}
