package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.ChannelListener;
import progress.message.jclient.ConnectionFactory;
import progress.message.jclient.channel.RecoverableFileChannel;
import progress.message.jimpl.channel.SecureRandomAccessFile;

/**
 * A recoverable file channel whose connection breaks in the middle of the transfer: after
 * reconnecting, the unfinished channel is found among the connection's unfinished channels and
 * resumed to the end. The two ends share the channel's ID and so its recovery files, which are
 * per JVM: one end runs in a child JVM ({@link Peer}), straight to the broker, the other here,
 * behind a TCP relay the test cuts.
 */
@Tag("broker")
class ChannelResumeJobsTest
{
    /**
     * Static because the broker started once for the class keeps its files here for the whole run.
     */
    @TempDir
    static File dir;

    static int port;
    static BrokerTestSupport broker = new BrokerTestSupport();

    @BeforeAll
    static void start() throws Exception
    {
        // The broker listens here; the child JVM connects to it directly, this JVM through a Relay
        // in front of it.
        port = BrokerTestSupport.freePort();
        java.util.Properties props = BrokerTestSupport.startProperties(dir, port);
        props.put("LICENSE_MANAGER", BrokerTestSupport.mockLicence());
        Hashtable queues = (Hashtable) props.get("QUEUES_HASHTABLE");
        queues.put("Resume.q", new QueueHolder("Resume.q", "AdministrativelyCreated", 1000, 1536, false, false, false));
        broker.initComponent(props);
        broker.component.start();
        // The broker log goes into the failure message, so a start that did not reach the expected
        // state can be read from the report.
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }

    static javax.jms.Connection connect(int p) throws JMSException
    {
        return new ConnectionFactory("tcp://127.0.0.1:" + p).createConnection("Administrator", "Administrator");
    }

    static ChannelListener listener(BlockingQueue<Object> done)
    {
        return (channel, e) -> done.add(e == null ? "done" : e);
    }

    @Test
    @Timeout(120)
    void fileChannelBrokenMidTransferIsFoundAndResumedAfterReconnecting() throws Exception
    {
        // Each end gets its own recovery directory: both ends use the same channel ID, so one
        // shared directory would mix their recovery files.
        System.setProperty("progress.message.channel.recoveryDirectory", new File(dir, "receiver").getPath());
        byte[] data = data(8);
        File in = new File(dir, "in.bin");
        Files.write(in.toPath(), data);
        File out = new File(dir, "out.bin");

        // The child connects straight to the broker port, so only this JVM's connection goes
        // through the relay and is cut.
        Peer sender = new Peer("send", in, new File(dir, "sender"));
        try (Relay relay = new Relay(port))
        {
            javax.jms.Connection rc = connect(relay.port());
            Session rs = rc.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            MessageConsumer receiver = rs.createConsumer(rs.createQueue("Resume.q"));
            rc.start();
            progress.message.jimpl.Message r = (progress.message.jimpl.Message) receiver.receive(30000);
            assertNotNull(r, "the channel's message; sender: " + sender.output());
            // The channel is taken up from an acknowledged message, hence CLIENT_ACKNOWLEDGE and
            // the acknowledge before getChannel.
            r.acknowledge();
            RecoverableFileChannel channel = (RecoverableFileChannel) r.getChannel();
            // Room for the break, the end and a few more events; add throws once five are waiting,
            // so an unexpected flood fails in the listener's thread.
            BlockingQueue<Object> done = new ArrayBlockingQueue<>(5);
            channel.setChannelListener(listener(done));
            channel.save(out);

            long cutAt = cutInTheMiddle(channel, relay, data.length, done);
            resumeAfterReconnecting(relay, rc, done, null);
            // A byte-for-byte match shows the resumed part left neither a gap nor a duplicate at
            // the cut.
            assertArrayEquals(data, Files.readAllBytes(out.toPath()), "cut at " + cutAt + "; sender: " + sender.output());
            // The child prints DONE only once its own side has reconnected, resumed and ended, so
            // this checks that both ends finished.
            assertTrue(sender.waitForDone(30), sender.output());
        }
        finally
        {
            // The child may still be in its retry loop after a failure; it is killed either way,
            // and the wait is bounded so teardown cannot hang.
            sender.process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * The sender's file is kept encrypted (DES, key given by the caller); the sender is cut, found
     * again and given the key once more before it resumes; the receiver gets the clear file.
     */
    @Test
    @Timeout(120)
    void encryptedFileSenderBrokenMidTransferIsResumedWithTheCallersKey() throws Exception
    {
        System.setProperty("progress.message.channel.recoveryDirectory", new File(dir, "encsender").getPath());
        byte[] data = data(9);
        Key key = KeyGenerator.getInstance("DES").generateKey();
        File in = new File(dir, "secret.bin");
        SecureRandomAccessFile f = new SecureRandomAccessFile(in, "rw", "DES", key);
        f.write(data, 0, data.length);
        f.close();
        // The bytes on disk must differ from the clear data, so a clear file at the receiver shows
        // that the sender decrypted with the key.
        assertFalse(java.util.Arrays.equals(data, Files.readAllBytes(in.toPath())), "kept encrypted");
        File out = new File(dir, "clear.bin");

        // The receiving child starts first and waits up to 30 seconds for the channel's message.
        Peer receiver = new Peer("receive", out, new File(dir, "encreceiver"));
        try (Relay relay = new Relay(port))
        {
            javax.jms.Connection sc = connect(relay.port());
            Session ss = sc.createSession(false, Session.AUTO_ACKNOWLEDGE);
            sc.start();
            progress.message.jimpl.channel.RecoverableFileChannel channel =
                new progress.message.jimpl.channel.RecoverableFileChannel(in);
            channel.setDES(key);
            BlockingQueue<Object> done = new ArrayBlockingQueue<>(5);
            // The send returns only once the receiver has taken up the channel, so it runs on
            // another thread; the checked JMSException is wrapped because runAsync takes a
            // Runnable.
            CompletableFuture<Void> sent = CompletableFuture.runAsync(() -> {
                try
                {
                    send(ss, channel, done);
                }
                catch (JMSException e)
                {
                    throw new CompletionException(e);
                }
            });
            // A send failure comes back here wrapped in an ExecutionException; the wait is bounded
            // at 30 seconds.
            sent.get(30, TimeUnit.SECONDS);

            long cutAt = cutInTheMiddle(channel, relay, data.length, done);
            // With a key given, resume first tries a wrong one before this one.
            resumeAfterReconnecting(relay, sc, done, key);
            assertTrue(receiver.waitForDone(30), "cut at " + cutAt + "; receiver: " + receiver.output());
            // The receiver's DONE is awaited first, so the file is complete when read.
            assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        }
        finally
        {
            receiver.process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    static byte[] data(int seed)
    {
        // The 16384-byte cut threshold is about 8% of these 200000 bytes, so most of the file is
        // left for after the break; the seed keeps the data the same on every run.
        byte[] data = new byte[200000];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** Cuts the relay once some blocks went through, and waits for the channel to report the break. */
    static long cutInTheMiddle(RecoverableFileChannel channel, Relay relay, int length, BlockingQueue<Object> done)
        throws Exception
    {
        // Gives up waiting after 30 seconds and cuts anyway; the assertion below then fails if
        // nothing or everything had passed.
        long end = System.currentTimeMillis() + 30000;
        while (channel.getChannelStatus().bytesTransferred() < 16384 && System.currentTimeMillis() < end)
            Thread.sleep(5);
        relay.cut();
        // Read after the cut, so it can exceed 16384; it must lie strictly between 0 and the
        // length, or resuming has nothing to do.
        long at = channel.getChannelStatus().bytesTransferred();
        assertTrue(at > 0 && at < length, "cut in the middle: " + at);
        // The first listener event must be the break; "done" here would mean the transfer ended
        // before the cut.
        Object broken = done.poll(30, TimeUnit.SECONDS);
        assertTrue(broken instanceof Exception, "the channel is told of the break: " + broken);
        return at;
    }

    /** Reconnects, finds the one unfinished channel and resumes it (with the key, if any) to the end. */
    static void resumeAfterReconnecting(Relay relay, javax.jms.Connection broken, BlockingQueue<Object> done, Key key)
        throws Exception
    {
        // Closing the broken connection may fail because its socket is gone; that failure is
        // ignored.
        try
        {
            broken.close();
        }
        catch (JMSException gone)
        {
        }
        // The relay still accepts: cut closes only the open sockets, not the server socket.
        javax.jms.Connection again = connect(relay.port());
        try
        {
            progress.message.jimpl.Connection c = (progress.message.jimpl.Connection) again;
            // Checked right after connecting, before start.
            assertTrue(c.hasUnfinishedChannels());
            again.start();
            assertEquals(1, resume(c, done, key));
            assertEquals("done", done.poll(60, TimeUnit.SECONDS));
            // the recovery files go right after the listener heard of the end
            for (int i = 0; i < 50 && c.hasUnfinishedChannels(); i++)
                Thread.sleep(100);
            assertFalse(c.hasUnfinishedChannels());
        }
        finally
        {
            again.close();
        }
    }

    static int resume(progress.message.jimpl.Connection c, BlockingQueue<Object> done, Key key) throws Exception
    {
        int n = 0;
        // n counts every channel enumerated, so the caller can assert exactly one.
        for (Enumeration en = c.getUnfinishedChannels(); en.hasMoreElements(); n++)
        {
            RecoverableFileChannel u = (RecoverableFileChannel) en.nextElement();
            if (key != null)
            {
                // a key the file was not encrypted with is refused, and the channel stays resumable
                u.setDES(KeyGenerator.getInstance("DES").generateKey());
                JMSException refused = assertThrows(JMSException.class, u::continueTransfer);
                assertEquals("-3015", refused.getErrorCode(), refused.toString());
                // The right key is set only after the refusal, so the continueTransfer below runs
                // with it.
                u.setDES(key);
            }
            // The listener is set before the transfer continues, so its end cannot be missed.
            u.setChannelListener(listener(done));
            u.continueTransfer();
        }
        return n;
    }

    /** Sends the channel (small windows) on Resume.q; returns once the receiver took it up. */
    static void send(Session s, progress.message.jimpl.channel.RecoverableFileChannel channel, BlockingQueue<Object> done)
        throws JMSException
    {
        // Small window and fragment sizes make the transfer take many exchanges through the slowed
        // relay, so it is still under way when cut.
        channel.setWindowSize(3);
        channel.setFragmentSize(4096);
        channel.setChannelListener(listener(done));
        progress.message.jimpl.Message m = (progress.message.jimpl.Message) s.createMessage();
        m.setChannel(channel);
        s.createProducer(s.createQueue("Resume.q")).send(m);
    }

    /**
     * The other end in a JVM of its own, straight to the broker: sends the file, or receives into
     * it, and prints DONE when its listener reports the end; after an error it reconnects and
     * resumes its unfinished channels, again while the other end is not back.
     * <p>
     * Usage: Peer send|receive port file recoveryDirectory
     */
    public static final class Peer
    {
        final Process process;
        final File output;

        public static void main(String[] args) throws Exception
        {
            // Set from the arguments before anything connects, so this JVM's recovery files go to
            // its own directory.
            System.setProperty("progress.message.channel.recoveryDirectory", args[3]);
            int p = Integer.parseInt(args[1]);
            javax.jms.Connection c = connect(p);
            // CLIENT_ACKNOWLEDGE so the receiving role acknowledges the channel's message itself
            // before taking up the channel.
            Session s = c.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            c.start();
            BlockingQueue<Object> done = new ArrayBlockingQueue<>(5);
            if (args[0].equals("send"))
            {
                send(s, new progress.message.jimpl.channel.RecoverableFileChannel(new File(args[2])), done);
            }
            else
            {
                progress.message.jimpl.Message r =
                    (progress.message.jimpl.Message) s.createConsumer(s.createQueue("Resume.q")).receive(30000);
                r.acknowledge();
                RecoverableFileChannel channel = (RecoverableFileChannel) r.getChannel();
                channel.setChannelListener(listener(done));
                channel.save(new File(args[2]));
            }
            // A marker in the output file; the test itself looks only for DONE.
            System.out.println("STARTED");
            // At most ten rounds of up to 60 seconds each; exit status 1 if the end never comes.
            for (int attempt = 0; attempt < 10; attempt++)
            {
                // null on timeout, which is printed and treated as one more failed round.
                Object e = done.poll(60, TimeUnit.SECONDS);
                System.out.println("STATUS " + e);
                if ("done".equals(e))
                {
                    System.out.println("DONE");
                    System.exit(0);
                }
                if (e instanceof Throwable)
                    ((Throwable) e).printStackTrace(System.out);
                // A fresh connection straight to the broker each round.
                progress.message.jimpl.Connection again = (progress.message.jimpl.Connection) connect(p);
                try
                {
                    again.start();
                    System.out.println("RESUMED " + resume(again, done, null));
                }
                catch (JMSException notBackYet)
                {
                    // the other end's queue is not there until it reconnects too: try again
                    again.close();
                    Thread.sleep(2000);
                    // The failure is queued again, so the next round reconnects at once instead of
                    // waiting out the 60-second poll.
                    done.add(notBackYet);
                }
            }
            System.exit(1);
        }

        Peer(String role, File file, File recovery) throws Exception
        {
            recovery.mkdirs();
            // One output file per role in the temp directory, read back by output() and
            // waitForDone.
            output = new File(dir, role + ".out");
            List<String> cmd = new ArrayList<String>();
            // Same Java and class path as the test, so the child runs this very class.
            cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            cmd.add("-cp");
            cmd.add(System.getProperty("java.class.path"));
            cmd.add(Peer.class.getName());
            cmd.add(role);
            cmd.add(String.valueOf(port));
            cmd.add(file.getPath());
            cmd.add(recovery.getPath());
            // Stderr is merged into the file, so stack traces sit next to the markers.
            process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
        }

        String output() throws java.io.IOException
        {
            return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        }

        boolean waitForDone(int seconds) throws Exception
        {
            // The long multiplier keeps seconds * 1000 from overflowing int.
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end)
            {
                // contains is case-sensitive, so the "STATUS done" line does not count; only the
                // DONE line does.
                if (output().contains("DONE"))
                    return true;
                Thread.sleep(100);
            }
            return false;
        }
    }

    /**
     * A TCP relay to the broker whose connections the test can cut, as a network failure would;
     * it passes the bytes slowly, so a transfer is still going when cut.
     */
    static final class Relay implements AutoCloseable
    {
        /**
         * Port 0 takes any free port; bound to loopback only.
         */
        final ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        /**
         * Synchronized because the accept thread adds while cut iterates; iteration still needs
         * the list's lock, which cut takes.
         */
        final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());

        Relay(int target) throws java.io.IOException
        {
            Thread t = new Thread(() -> {
                try
                {
                    while (true)
                    {
                        // accept throws once close shuts the server socket, which ends this
                        // thread.
                        Socket in = server.accept();
                        Socket out = new Socket("127.0.0.1", target);
                        sockets.add(in);
                        sockets.add(out);
                        // One pump per direction, each pausing 5 ms after every read of up to 4096
                        // bytes: at most about 800 KB per second each way.
                        pump(in, out, 5);
                        pump(out, in, 5);
                    }
                }
                catch (java.io.IOException closed)
                {
                }
            }, "relay");
            t.setDaemon(true);
            t.start();
        }

        static void pump(Socket from, Socket to, long pauseMillis)
        {
            Thread t = new Thread(() -> {
                try
                {
                    InputStream i = from.getInputStream();
                    OutputStream o = to.getOutputStream();
                    byte[] b = new byte[4096];
                    for (int n; (n = i.read(b)) >= 0;)
                    {
                        o.write(b, 0, n);
                        if (pauseMillis > 0)
                            Thread.sleep(pauseMillis);
                    }
                    // Passes the end of stream on to the other side.
                    to.shutdownOutput();
                }
                catch (Exception cut)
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
                for (Socket s : sockets)
                    s.close();
                // Cleared so that a later cut closes only the sockets of connections made after
                // this one.
                sockets.clear();
            }
        }

        public void close() throws java.io.IOException
        {
            // Server socket first, so no new connection is accepted between the cut and the close.
            server.close();
            cut();
        }
    }
}
