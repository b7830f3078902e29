package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.MultipartMessage;
import progress.message.jclient.Part;
import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.TopicConnectionFactory;
import progress.message.jclient.XMLMessage;

/**
 * The broker's messaging jobs (queues, topics with wildcards, durable subscribers, the message types
 * and selectors), each through the JMS client library against one broker on 127.0.0.1 started behind
 * the licence check by the harness.
 */
@Tag("broker")
class MessagingJobsTest
{
    @TempDir
    static File dir;

    static BrokerTestSupport broker = new BrokerTestSupport();
    static String url;
    static QueueConnection qc;
    static QueueSession qs;
    static TopicConnection tc;
    static TopicSession ts;

    @BeforeAll
    static void start() throws Exception
    {
        int port = BrokerTestSupport.freePort();
        url = "tcp://127.0.0.1:" + port;
        Properties props = BrokerTestSupport.startProperties(dir, port);
        // The two extra queues are put in the hashtable from startProperties before initComponent,
        // so the broker has them from the start.
        Hashtable queues = (Hashtable) props.get("QUEUES_HASHTABLE");
        for (String q : new String[] { "TypesQ", "SelectQ" })
            queues.put(q, new QueueHolder(q, "AdministrativelyCreated", 1000, 1536, false, false, false));
        // loadPrimary always puts the broker's routing node name
        props.put("ROUTING_NODE_NAME", "TestNode");
        props.put("LICENSE_MANAGER", BrokerTestSupport.mockLicence());
        broker.initComponent(props);
        broker.component.start();
        // One queue session and one topic session are shared by all tests. Both connections are
        // started so their receivers get messages.
        qc = new QueueConnectionFactory(url).createQueueConnection("Administrator", "Administrator");
        qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        qc.start();
        tc = new TopicConnectionFactory(url).createTopicConnection("Administrator", "Administrator");
        ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        tc.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Either connection is null if start failed before creating it.
        if (qc != null)
            qc.close();
        if (tc != null)
            tc.close();
        broker.stop();
    }

    static String text(Message m) throws JMSException
    {
        // A null from a timed-out receive passes through, so assertions show null rather than
        // throwing.
        return m == null ? null : ((TextMessage) m).getText();
    }

    static List<String> browse(javax.jms.Queue q) throws JMSException
    {
        List<String> texts = new ArrayList<String>();
        QueueBrowser b = qs.createBrowser(q);
        for (Enumeration e = b.getEnumeration(); e.hasMoreElements();)
            texts.add(text((Message) e.nextElement()));
        b.close();
        return texts;
    }

    @Test
    @Timeout(60)
    void queuesSendBrowseReceiveTemporaryAndUnknown() throws Exception
    {
        // the administratively created queue: browsing leaves the messages, receiving takes them in order
        javax.jms.Queue q = qs.createQueue(BrokerTestSupport.QUEUE);
        QueueSender sender = qs.createSender(q);
        sender.send(qs.createTextMessage("one"));
        sender.send(qs.createTextMessage("two"));
        // Browsing before receiving: both messages are still there afterwards.
        assertEquals(List.of("one", "two"), browse(q));
        QueueReceiver r = qs.createReceiver(q);
        assertEquals("one", text(r.receive(5000)));
        assertEquals("two", text(r.receive(5000)));
        // A short 300 ms wait is enough to show the queue is empty.
        assertNull(r.receive(300));
        assertEquals(Collections.emptyList(), browse(q));
        r.close();

        // a temporary queue, as a reply destination
        TemporaryQueue tq = qs.createTemporaryQueue();
        TextMessage request = qs.createTextMessage("ping");
        request.setJMSReplyTo(tq);
        sender.send(request);
        // The earlier receiver was closed, so this new one gets the request.
        Message got = qs.createReceiver(q).receive(5000);
        // the reply-to comes qualified with the broker's routing node
        assertEquals("TestNode::" + tq.getQueueName(), ((javax.jms.Queue) got.getJMSReplyTo()).getQueueName());
        qs.createSender((javax.jms.Queue) got.getJMSReplyTo()).send(qs.createTextMessage("pong"));
        QueueReceiver tr = qs.createReceiver(tq);
        assertEquals("pong", text(tr.receive(5000)));
        tr.close();
        // Deleted only after its receiver is closed, since JMS refuses to delete a temporary queue
        // that still has consumers.
        tq.delete();
        // one of a connection that is gone, named by a sender opened before: the broker refuses the
        // send as an invalid destination
        QueueConnection other = new QueueConnectionFactory(url).createQueueConnection("Administrator", "Administrator");
        String name = other.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createTemporaryQueue().getQueueName();
        QueueSender late = qs.createSender(qs.createQueue(name));
        // The sender was created while the temporary queue existed; closing its connection removes
        // the queue under it.
        other.close();
        assertThrows(InvalidDestinationException.class, () -> late.send(qs.createTextMessage("late")));

        // a queue the broker does not have: the broker refuses the sender with its own message
        javax.jms.Queue unknown = qs.createQueue("NoSuchQueue");
        InvalidDestinationException e = assertThrows(InvalidDestinationException.class,
            () -> qs.createSender(unknown).send(qs.createTextMessage("lost")));
        // The exact text of the broker's refusal is part of the check.
        assertEquals("Queue not found: NoSuchQueue", e.getMessage());
    }

    @Test
    @Timeout(60)
    void topicsWithWildcardsAndTemporaryTopics() throws Exception
    {
        TopicSubscriber one = ts.createSubscriber(ts.createTopic("news.*"));
        TopicSubscriber all = ts.createSubscriber(ts.createTopic("news.#"));
        TopicSubscriber exact = ts.createSubscriber(ts.createTopic("news.sport"));
        // The publisher has no destination of its own, so each publish names one.
        TopicPublisher p = ts.createPublisher(null);
        p.publish(ts.createTopic("news.sport"), ts.createTextMessage("sport"));
        p.publish(ts.createTopic("news.sport.tennis"), ts.createTextMessage("tennis"));
        p.publish(ts.createTopic("weather"), ts.createTextMessage("rain"));

        assertEquals("sport", text(one.receive(5000)));
        // "*" matches one level, so news.sport.tennis reaches only news.#. "weather" matches none
        // of the three.
        assertNull(one.receive(300), "news.* matches one level only");
        assertEquals("sport", text(all.receive(5000)));
        assertEquals("tennis", text(all.receive(5000)));
        assertNull(all.receive(300));
        assertEquals("sport", text(exact.receive(5000)));
        assertNull(exact.receive(300));
        one.close();
        all.close();
        exact.close();

        TemporaryTopic tt = ts.createTemporaryTopic();
        TopicSubscriber ttSub = ts.createSubscriber(tt);
        ts.createPublisher(tt).publish(ts.createTextMessage("private"));
        assertEquals("private", text(ttSub.receive(5000)));
        ttSub.close();
        tt.delete();
    }

    @Test
    @Timeout(60)
    void durableSubscriberGetsWhatWasPublishedWhileAway() throws Exception
    {
        Topic t = ts.createTopic("orders.new");
        // A durable subscription needs a client ID, which durableConnection sets before the
        // connection is used.
        TopicConnection dc = durableConnection();
        TopicSession ds = dc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber sub = ds.createDurableSubscriber(t, "orderSub");
        dc.start();
        TopicPublisher p = ts.createPublisher(t);
        p.publish(ts.createTextMessage("first"));
        assertEquals("first", text(sub.receive(5000)));
        // Closing the connection leaves the durable subscription on the broker, which keeps
        // messages for it.
        dc.close();

        // published while the subscriber is away
        p.publish(ts.createTextMessage("second"));
        p.publish(ts.createTextMessage("third"));

        dc = durableConnection();
        ds = dc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // The same client ID, name and topic resume the subscription.
        sub = ds.createDurableSubscriber(t, "orderSub");
        dc.start();
        assertEquals("second", text(sub.receive(5000)));
        assertEquals("third", text(sub.receive(5000)));
        assertNull(sub.receive(300));
        // a subscriber closed right after a receive does not get that message again
        for (int i = 0; i < 10; i++)
        {
            p.publish(ts.createTextMessage("a" + i));
            p.publish(ts.createTextMessage("b" + i));
            assertEquals("a" + i, text(sub.receive(5000)));
            // With AUTO_ACKNOWLEDGE the receive has acknowledged a, so the reopened subscriber's
            // next message is b.
            sub.close();
            sub = ds.createDurableSubscriber(t, "orderSub");
            assertEquals("b" + i, text(sub.receive(5000)));
        }
        // the broker keeps the subscription of an active subscriber
        TopicSession active = ds;
        assertThrows(JMSException.class, () -> active.unsubscribe("orderSub"));
        sub.close();
        ds.unsubscribe("orderSub");
        dc.close();

        // after the unsubscribe nothing is kept for the name
        p.publish(ts.createTextMessage("dropped"));
        dc = durableConnection();
        ds = dc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        sub = ds.createDurableSubscriber(t, "orderSub");
        dc.start();
        assertNull(sub.receive(500));
        sub.close();
        ds.unsubscribe("orderSub");
        // a name the broker has no durable subscription for
        TopicSession gone = ds;
        // A second unsubscribe of the same name is refused as an invalid destination, not as a
        // plain JMSException.
        assertThrows(InvalidDestinationException.class, () -> gone.unsubscribe("orderSub"));
        dc.close();
    }

    static TopicConnection durableConnection() throws JMSException
    {
        TopicConnection c = new TopicConnectionFactory(url).createTopicConnection("Administrator", "Administrator");
        // Each call uses the same client ID, so the previous durable connection is closed before
        // the next is made.
        c.setClientID("durableClient");
        return c;
    }

    @Test
    @Timeout(60)
    void messageTypesThroughTheBrokerWithProperties() throws Exception
    {
        // The client library's session type is needed for the XML and multipart factories.
        progress.message.jclient.QueueSession ps = (progress.message.jclient.QueueSession) qs;
        javax.jms.Queue q = qs.createQueue("TypesQ");
        QueueSender s = qs.createSender(q);

        List<Message> sent = new ArrayList<Message>();
        sent.add(qs.createTextMessage("text"));
        BytesMessage b = qs.createBytesMessage();
        b.writeUTF("bytes");
        b.writeLong(9L);
        sent.add(b);
        MapMessage m = qs.createMapMessage();
        m.setInt("a", 1);
        m.setString("b", "map");
        sent.add(m);
        StreamMessage st = qs.createStreamMessage();
        st.writeInt(3);
        st.writeString("stream");
        sent.add(st);
        sent.add(qs.createObjectMessage(new ArrayList<String>(List.of("object"))));
        sent.add(ps.createXMLMessage("<order id=\"7\"><item>xml</item></order>"));
        MultipartMessage mp = ps.createMultipartMessage();
        Part part = mp.createPart("multi", "text/plain");
        part.getHeader().setContentId("p1");
        mp.addPart(part);
        mp.addPart(mp.createMessagePart(qs.createTextMessage("inner")));
        sent.add(mp);
        for (int i = 0; i < sent.size(); i++)
        {
            // seq checks the arrival order; kind carries the sending class's name for comparison.
            sent.get(i).setIntProperty("seq", i);
            sent.get(i).setStringProperty("kind", sent.get(i).getClass().getSimpleName());
            s.send(sent.get(i));
        }

        QueueReceiver r = qs.createReceiver(q);
        List<Message> got = new ArrayList<Message>();
        // Seven, one for each message sent above.
        for (int i = 0; i < 7; i++)
        {
            Message msg = r.receive(5000);
            assertNotNull(msg, "message " + i);
            assertEquals(i, msg.getIntProperty("seq"));
            assertEquals(sent.get(i).getStringProperty("kind"), msg.getStringProperty("kind"));
            // Each message comes back as the same class it was sent as.
            assertEquals(sent.get(i).getClass(), msg.getClass());
            got.add(msg);
        }
        r.close();

        assertEquals("text", text(got.get(0)));
        BytesMessage rb = (BytesMessage) got.get(1);
        // Read back in the order written: the UTF string, then the long.
        assertEquals("bytes", rb.readUTF());
        assertEquals(9L, rb.readLong());
        MapMessage rm = (MapMessage) got.get(2);
        assertEquals(1, rm.getInt("a"));
        assertEquals("map", rm.getString("b"));
        StreamMessage rs = (StreamMessage) got.get(3);
        assertEquals(3, rs.readInt());
        assertEquals("stream", rs.readString());
        assertEquals(List.of("object"), ((ObjectMessage) got.get(4)).getObject());
        XMLMessage rx = (XMLMessage) got.get(5);
        assertEquals("7", rx.getDocument().getDocumentElement().getAttribute("id"));
        MultipartMessage rmp = (MultipartMessage) got.get(6);
        assertEquals(2, rmp.getPartCount());
        // The first part is looked up by its content ID, p1.
        assertEquals("multi", new String(rmp.getPart("p1").getContentBytes(), "UTF-8"));
        // Index 1 is the second part, the embedded text message.
        assertEquals("inner", text(rmp.getMessageFromPart(1)));
    }

    @Test
    @Timeout(60)
    void selectorsAreEvaluatedAtTheBrokerAndPropertiesTravel() throws Exception
    {
        javax.jms.Queue q = qs.createQueue("SelectQ");
        QueueSender s = qs.createSender(q);
        TextMessage blue = qs.createTextMessage("blue");
        blue.setStringProperty("color", "blue");
        blue.setIntProperty("size", 2);
        s.send(blue);
        TextMessage red = qs.createTextMessage("red");
        red.setStringProperty("color", "red");
        red.setIntProperty("size", 5);
        red.setBooleanProperty("urgent", true);
        red.setDoubleProperty("weight", 1.5);
        red.setJMSType("order");
        // Priority 7 with time-to-live 0, which in JMS means the message never expires.
        s.send(red, javax.jms.DeliveryMode.PERSISTENT, 7, 0);

        // properties and header fields, selected by the broker
        QueueReceiver selecting = qs.createReceiver(q, "color = 'red' AND size > 3 AND JMSPriority > 5 AND JMSType = 'order'");
        Message got = selecting.receive(5000);
        assertEquals("red", text(got));
        assertEquals(7, got.getJMSPriority());
        assertEquals(5, got.getIntProperty("size"));
        assertTrue(got.getBooleanProperty("urgent"));
        assertEquals(1.5, got.getDoubleProperty("weight"));
        assertNull(selecting.receive(300), "the blue message does not match");
        selecting.close();
        // the broker kept the message that did not match for others
        assertEquals(List.of("blue"), browse(q));
        QueueBrowser none = qs.createBrowser(q, "color = 'red'");
        assertFalse(none.getEnumeration().hasMoreElements(), "a browser's selector is applied too");
        none.close();
        QueueReceiver plain = qs.createReceiver(q);
        assertEquals("blue", text(plain.receive(5000)));
        plain.close();
        // a selector the broker cannot parse is refused when the receiver opens
        assertThrows(InvalidSelectorException.class, () -> qs.createReceiver(q, "color = "));

        // a topic subscriber whose selector the broker evaluates (no selector is kept in the client):
        // the non-matching message is not delivered
        TopicConnectionFactory atBroker = new TopicConnectionFactory(url);
        // The selector is evaluated by the broker, so the subscriber is never handed blue.
        atBroker.setSelectorAtBroker(Boolean.TRUE);
        TopicConnection sc = atBroker.createTopicConnection("Administrator", "Administrator");
        TopicSession ss = sc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic t = ss.createTopic("colors");
        // noLocal is false, so messages this connection publishes would match too.
        TopicSubscriber sub = ss.createSubscriber(t, "color IN ('red', 'green')", false);
        sc.start();
        TopicPublisher p = ts.createPublisher(t);
        // The blue and red messages sent earlier are published again with their properties.
        p.publish(blue);
        p.publish(red);
        assertEquals("red", text(sub.receive(5000)));
        assertNull(sub.receive(300));
        sc.close();
    }
}
