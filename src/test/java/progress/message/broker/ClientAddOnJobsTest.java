package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.ConnectionConsumer;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.bradetec.stream.SonicStream;
import com.bradetec.stream.impl.LargeOutputStreamController;

import progress.message.jclient.ChannelListener;
import progress.message.jclient.ConnectionFactory;
import progress.message.jclient.channel.RecoverableFileChannel;

/**
 * The client add-ons on the JMS client library, each against one broker on 127.0.0.1: the
 * application-server connection consumer (010), the recoverable file channel (011), the paced
 * client and the large-message stream (002), and connecting through a URL list whose first broker
 * is down.
 */
@Tag("broker")
class ClientAddOnJobsTest
{
    @TempDir
    static File dir;

    static int port;
    static String url;
    static BrokerTestSupport broker = new BrokerTestSupport();

    @BeforeAll
    static void start() throws Exception
    {
        port = BrokerTestSupport.freePort();
        url = "tcp://127.0.0.1:" + port;
        java.util.Properties props = BrokerTestSupport.startProperties(dir, port);
        props.put("LICENSE_MANAGER", BrokerTestSupport.mockLicence());
        Hashtable queues = (Hashtable) props.get("QUEUES_HASHTABLE");
        // The queues the channel, paced and URL tests use; the other tests use
        // BrokerTestSupport.QUEUE or topics.
        for (String q : new String[] { "Channel.q", "Paced.q", "Urls.q" })
            queues.put(q, new QueueHolder(q, "AdministrativelyCreated", 1000, 1536, false, false, false));
        broker.initComponent(props);
        broker.component.start();
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }

    static javax.jms.Connection connect() throws JMSException
    {
        return new ConnectionFactory(url).createConnection("Administrator", "Administrator");
    }

    /**
     * The app server's part: one server session of the connection, handed out when it is free and
     * run on a pool thread.
     */
    static final class Pool implements ServerSessionPool, ServerSession
    {
        final Session session;
        /**
         * One thread and one permit: getServerSession blocks until the previous run has ended, so
         * the session never runs twice at once.
         */
        final ExecutorService runner = Executors.newSingleThreadExecutor();
        final Semaphore free = new Semaphore(1);

        Pool(javax.jms.Connection c, BlockingQueue<Message> got) throws JMSException
        {
            session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // session.run hands the messages the connection consumer loaded to this listener; add
            // throws if ten are already waiting.
            session.setMessageListener(got::add);
        }

        public ServerSession getServerSession() throws JMSException
        {
            free.acquireUninterruptibly();
            return this;
        }

        public Session getSession()
        {
            return session;
        }

        public void start()
        {
            runner.execute(() -> {
                try
                {
                    session.run();
                }
                finally
                {
                    // Released in finally, so a run that throws does not block getServerSession
                    // forever.
                    free.release();
                }
            });
        }
    }

    @Test
    @Timeout(60)
    void connectionConsumerHandsSelectedQueueAndTopicMessagesToServerSessions() throws Exception
    {
        javax.jms.Connection c = connect();
        try
        {
            BlockingQueue<Message> got = new ArrayBlockingQueue<>(10);
            Pool pool = new Pool(c, got);
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The topic's connection consumer exists before the sends, so its messages are not
            // lost.
            Destination[] dests = { s.createQueue(BrokerTestSupport.QUEUE), s.createTopic("CC.topic") };
            List<ConnectionConsumer> ccs = new ArrayList<>();
            for (Destination d : dests)
                ccs.add(c.createConnectionConsumer(d, "color = 'red'", pool, 1));
            c.start();
            // No default destination: each send names its own.
            MessageProducer p = s.createProducer(null);
            // Four messages, one blue and one red per destination; only the two red ones are
            // expected through.
            for (Destination d : dests)
                for (String color : new String[] { "blue", "red" })
                {
                    TextMessage m = s.createTextMessage(color + " to " + d);
                    m.setStringProperty("color", color);
                    p.send(d, m);
                }
            List<String> texts = new ArrayList<>();
            for (Destination d : dests)
            {
                // One poll per destination, but either may arrive first, hence the sort.
                TextMessage m = (TextMessage) got.poll(10, TimeUnit.SECONDS);
                assertNotNull(m, "nothing delivered from " + d);
                texts.add(m.getText());
            }
            Collections.sort(texts);
            assertEquals(List.of("red to CC.topic", "red to " + BrokerTestSupport.QUEUE), texts);
            // A blue message arriving within this second would fail here.
            assertNull(got.poll(1, TimeUnit.SECONDS), "the selector lets through only red");
            for (ConnectionConsumer cc : ccs)
                cc.close();
            // The executor's thread is not a daemon thread; shutting down lets it end.
            pool.runner.shutdown();
        }
        finally
        {
            c.close();
        }
    }

    @Test
    @Timeout(90)
    void recoverableFileChannelSendsAFileOfSeveralWindowsWhole() throws Exception
    {
        File recovery = new File(dir, "recovery");
        recovery.mkdirs();
        // The channel keeps its recovery files here.
        System.setProperty("progress.message.channel.recoveryDirectory", recovery.getPath());
        byte[] data = new byte[200000];
        // The fixed seed makes the data the same on every run.
        new Random(5).nextBytes(data);
        File in = new File(dir, "in.bin");
        Files.write(in.toPath(), data);
        File out = new File(dir, "out.bin");

        javax.jms.Connection sc = connect();
        javax.jms.Connection rc = connect();
        try
        {
            Session ss = sc.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Session rs = rc.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            javax.jms.Queue q = rs.createQueue("Channel.q");
            MessageConsumer receiver = rs.createConsumer(q);
            rc.start();
            sc.start();

            // Capacity 1: exactly one event is expected, and a second add would throw in the
            // listener.
            BlockingQueue<Object> sendDone = new ArrayBlockingQueue<>(1);
            progress.message.jimpl.channel.RecoverableFileChannel sendChannel =
                new progress.message.jimpl.channel.RecoverableFileChannel(in);
            sendChannel.setChannelListener(listener(sendDone));
            progress.message.jimpl.Message m = (progress.message.jimpl.Message) ss.createMessage();
            m.setChannel(sendChannel);
            MessageProducer p = ss.createProducer(q);
            // the send returns once the receiver has taken up the channel
            CompletableFuture<Void> sent = CompletableFuture.runAsync(() -> {
                try
                {
                    p.send(m);
                }
                catch (JMSException e)
                {
                    throw new CompletionException(e);
                }
            });

            progress.message.jimpl.Message r = (progress.message.jimpl.Message) receiver.receive(10000);
            assertNotNull(r, "the channel's message");
            r.acknowledge();   // a channel is taken up from an acknowledged message
            RecoverableFileChannel receiveChannel = (RecoverableFileChannel) r.getChannel();
            BlockingQueue<Object> receiveDone = new ArrayBlockingQueue<>(1);
            receiveChannel.setChannelListener(listener(receiveDone));
            receiveChannel.save(out);

            // Waited for only after save, since the send returns only once the receiver has taken
            // up the channel.
            sent.get(30, TimeUnit.SECONDS);
            assertEquals("done", receiveDone.poll(60, TimeUnit.SECONDS));
            // Both ends must report the end, not only the receiver.
            assertEquals("done", sendDone.poll(30, TimeUnit.SECONDS));
            assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        }
        finally
        {
            sc.close();
            rc.close();
        }
    }

    @Test
    void recoverableFileChannelRefusesABlockSizeOfZero() throws Exception
    {
        File in = new File(dir, "zero.bin");
        Files.write(in.toPath(), new byte[10]);
        progress.message.jimpl.channel.RecoverableFileChannel channel =
            new progress.message.jimpl.channel.RecoverableFileChannel(in);
        // The refusal comes when the size is set, before any transfer.
        assertThrows(JMSException.class, () -> channel.setBlockSize(0));
    }

    static ChannelListener listener(BlockingQueue<Object> done)
    {
        // A null error means the channel ended normally.
        return (channel, e) -> done.add(e == null ? "done" : e);
    }

    @Test
    @Timeout(60)
    void pacedProducerCommitsEveryNMessages() throws Exception
    {
        progress.message.jclient.mp.QueueConnectionFactory f = new progress.message.jclient.mp.QueueConnectionFactory(url);
        // The test expects commits in threes only, so a left-over message stays uncommitted
        // through the one-second wait below.
        f.setAdaptivePacing(true);
        f.setAdaptivePacingBatchSize(3);
        f.setAdaptivePacingTimer(0);
        javax.jms.Connection pc = f.createConnection("Administrator", "Administrator");
        javax.jms.Connection c = connect();
        try
        {
            Session ps = pc.createSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Queue q = ps.createQueue("Paced.q");
            MessageProducer p = ps.createProducer(q);
            // Seven sends: two full batches of three are committed, the seventh is left over.
            for (int i = 0; i < 7; i++)
                p.send(ps.createTextMessage("m" + i));
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer r = s.createConsumer(q);
            c.start();
            for (int i = 0; i < 6; i++)
            {
                TextMessage m = (TextMessage) r.receive(10000);
                assertNotNull(m, "committed message " + i);
                assertEquals("m" + i, m.getText());
            }
            assertNull(r.receive(1000), "the seventh waits for the next commit");
            // Closing the producer commits the left-over message, as the receive below expects.
            p.close();
            assertEquals("m6", ((TextMessage) r.receive(10000)).getText());
        }
        finally
        {
            pc.close();
            c.close();
        }
    }

    @Test
    @Timeout(60)
    void largeMessageStreamIsSplitIntoTopicMessagesAndReassembled() throws Exception
    {
        javax.jms.Connection pc = connect();
        javax.jms.Connection c = connect();
        try
        {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer sub = s.createConsumer(s.createTopic("Stream.big"));
            c.start();
            pc.start();
            Hashtable<String, Object> env = new Hashtable<>();
            env.put("StreamTopicProperty", "Stream.big");
            // The loop below does not count segments; it stops at the one flagged 1, so the
            // segment size changes only how many it reads.
            env.put("SegmentSizeProperty", 1000);
            env.put("DeliveryModeProperty", DeliveryMode.NON_PERSISTENT);
            env.put("ApplicationNameProperty", "j5");
            LargeOutputStreamController controller = new LargeOutputStreamController(env, pc);
            SonicStream stream = controller.createStream("s1");
            byte[] data = new byte[4500];
            new Random(3).nextBytes(data);
            OutputStream out = stream.getOutputStream();
            out.write(data);
            controller.releaseStream(stream);

            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            Message header = sub.receive(10000);
            assertNotNull(header, "the stream's header");
            // The header carries sequence 0; segments follow from 1 in order, and a gap or reorder
            // fails below.
            assertEquals(0L, header.getLongProperty("SonicStreamX_seq"));
            for (long seq = 1;; seq++)
            {
                BytesMessage m = (BytesMessage) sub.receive(10000);
                assertNotNull(m, "segment " + seq);
                assertEquals(seq, m.getLongProperty("SonicStreamX_seq"));
                byte[] b = new byte[(int) m.getBodyLength()];
                m.readBytes(b);
                whole.write(b);
                // propertyExists first: reading an absent int property throws in JMS.
                if (m.propertyExists("SonicStreamX_flags") && m.getIntProperty("SonicStreamX_flags") == 1)
                    break;
            }
            assertArrayEquals(data, whole.toByteArray());
        }
        finally
        {
            pc.close();
            c.close();
        }
    }

    /** A TCP relay to the broker whose connections the test can cut, as a network failure would. */
    static final class Relay implements AutoCloseable
    {
        final ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        final List<java.net.Socket> sockets = Collections.synchronizedList(new ArrayList<>());

        Relay() throws java.io.IOException
        {
            Thread t = new Thread(() -> {
                try
                {
                    while (true)
                    {
                        java.net.Socket in = server.accept();
                        // Always to the broker port set up for the class.
                        java.net.Socket out = new java.net.Socket("127.0.0.1", port);
                        sockets.add(in);
                        sockets.add(out);
                        pump(in, out);
                        pump(out, in);
                    }
                }
                catch (java.io.IOException closed)
                {
                }
            }, "relay");
            t.setDaemon(true);
            t.start();
        }

        static void pump(java.net.Socket from, java.net.Socket to)
        {
            Thread t = new Thread(() -> {
                try
                {
                    // Returns at end of stream or throws when cut; either way the output side is
                    // shut next.
                    from.getInputStream().transferTo(to.getOutputStream());
                }
                catch (java.io.IOException cut)
                {
                }
                try
                {
                    // In its own try, so a failed shutdown on a closed socket is ignored too.
                    to.shutdownOutput();
                }
                catch (java.io.IOException cut)
                {
                }
            }, "relay-pump");
            t.setDaemon(true);
            t.start();
        }

        int port()
        {
            return server.getLocalPort();
        }

        void cut() throws java.io.IOException
        {
            synchronized (sockets)
            {
                for (java.net.Socket s : sockets)
                    s.close();
                sockets.clear();
            }
        }

        public void close() throws java.io.IOException
        {
            server.close();
            cut();
        }
    }

    @Test
    @Timeout(60)
    void connectionUrlListMovesPastADeadBrokerAndReconnectsAfterABreak() throws Exception
    {
        int dead;
        // A port bound and released at once has nothing listening, so the first URL fails to
        // connect.
        try (ServerSocket s = new ServerSocket(0))
        {
            dead = s.getLocalPort();
        }
        try (Relay relay = new Relay())
        {
            ConnectionFactory f = new ConnectionFactory("tcp://127.0.0.1:" + dead);
            f.setConnectionURLs("tcp://127.0.0.1:" + dead + ",tcp://127.0.0.1:" + relay.port());
            // Sequential: the list is tried in order, so the dead port comes first.
            f.setSequential(true);
            javax.jms.Connection c = f.createConnection("Administrator", "Administrator");
            BlockingQueue<JMSException> broken = new ArrayBlockingQueue<>(5);
            c.setExceptionListener(broken::add);
            try
            {
                String used = ((progress.message.jimpl.Connection) c).getBrokerURL();
                // The connection must have landed on the second URL, the relay.
                assertTrue(used.endsWith("127.0.0.1:" + relay.port()), used);
                sendAndReceive(c, "through the second URL");

                // Cutting the relay is the break the exception listener must hear of.
                relay.cut();
                assertNotNull(broken.poll(30, TimeUnit.SECONDS), "the application is told of the break");
            }
            finally
            {
                // Closed in finally even if the break is never reported.
                c.close();
            }
            // the application reconnects through the same factory and list
            c = f.createConnection("Administrator", "Administrator");
            try
            {
                sendAndReceive(c, "after the break");
            }
            finally
            {
                c.close();
            }
        }
    }

    static void sendAndReceive(javax.jms.Connection c, String text) throws JMSException
    {
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Queue q = s.createQueue("Urls.q");
        // Sent before the consumer exists; the queue holds it until then.
        s.createProducer(q).send(s.createTextMessage(text));
        MessageConsumer r = s.createConsumer(q);
        // Started after the consumer is created; calling start on a started connection is allowed
        // by JMS.
        c.start();
        TextMessage m = (TextMessage) r.receive(10000);
        assertNotNull(m, text);
        assertEquals(text, m.getText());
        // Closed so each call works through a session of its own.
        s.close();
    }
}
