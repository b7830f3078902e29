package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pass.broker.UnauthenticatedException;
import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.IPluggableCipherSuite;
import com.bradetec.security.pcs.SonicCipherSuite;
import java.io.*;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;
import progress.message.client.Credentials;
import progress.message.client.EInauthenticClient;
import progress.message.msg.IMgram;
import progress.message.msg.MgramConstants;
import progress.message.msg.v26.MgramCreator;
import progress.message.net.*;

/** The client's connect (Connection, ClientListener, ConnectHandshaker) against a BrokerConnectHandshaker on loopback. */
class ConnectHandshakeTest {
    /** The broker's end of the socket; its sender writes each mgram at once. */
    static final class BrokerEnd extends BaseConnection {
        final MgramCreator conv = new MgramCreator();
        final OutputStream out;
        final Sender sender = new Sender("broker sender") {
            public void send(IMgram m) {
                // Each mgram is written and flushed on the caller's thread, so the client gets
                // every reply with no sender thread running; send declares no IOException, so it
                // goes out unchecked.
                try { conv.deliver(m, out); out.flush(); } catch (IOException e) { throw new UncheckedIOException(e); }
            }
            public void setMinSendPriority(byte p, int channel) { }
            public void threadMain() { }
        };
        BrokerEnd(ProgressSocket s) throws IOException {
            m_socket = s;
            out = s.getOutputStream();
            Hashtable props = new Hashtable();
            props.put(MgramConstants.TTE_TTL_CONVERT, Boolean.TRUE);
            conv.initializeConverter(props);
        }
        public Sender getSender() { return sender; }
        /**
         * No listener: serve reads the socket itself.
         */
        public Listener getListener() { return null; }
    }

    /** The broker's end of the last connect served, for a test that goes on sending to the client. */
    static volatile BrokerEnd s_end;

    /** One connect served the way AgentListener serves it; gives the broker's message protection or the refusal. */
    static Object serve(ProgressServerSocket server, IAuthentication spi, IPluggableCipherSuite suite) throws Exception {
        // The end is published before the handshake starts, so a test can keep sending to the
        // client through s_end once connect returns.
        BrokerEnd end = s_end = new BrokerEnd(server.accept());
        // One buffered stream serves the whole connect; a fresh one per read would lose the bytes
        // the last one read ahead.
        InputStream in = new BufferedInputStream(end.getSocket().getInputStream());
        BrokerConnectHandshaker hs = new BrokerConnectHandshaker(end);
        // With no SPI given, the broker checks passwords against the users lookup below.
        hs.setAuthenticationSPI(spi != null, spi);
        hs.setCipherSuite(suite);
        try {
            IMgram m;
            // Anything before the client hello (type 1) is skipped.
            while ((m = end.conv.createMgram(in)).getType() != 1) { }
            assertTrue(hs.isClientHello(m));
            // Not fault tolerant, and the client's own connect parms are handed back to it.
            hs.setBrokerConnectParms(new BrokerConnectParms(0, false, false, hs.getClientConnectParms()));
            // Only alice is known; any other uid finds no user.
            IUser users = uid -> uid.equals("alice") ? new ProgressPasswordUser("alice", "secret") : null;
            hs.connectBroker(users, false, true);
            while (!hs.isDone()) hs.handleConnectMgram(end.conv.createMgram(in));
            // The broker derives its digest and session keys from the master secret, so
            // assertSameSessionKey can show that both ends agree.
            IMessageProtection mp = AbstractCipherSuite.getNewMessageProtectionInstance(suite);
            byte[] mac = mp.generateDigestKey(hs.getMasterSecret());
            byte[] key = mp.generateSessionKey(hs.getMasterSecret(), SessionConfig.getKeyBits());
            mp.init(2, key);
            ClientSecurityContext csc = new ClientSecurityContext(hs.getUser(), hs.getUid(), hs.getAppid(), 5, true, true, mac, key, -1);
            csc.setDirectedAddrString(SessionConfig.getDirectedSubject(hs.getUid(), hs.getAppid(), "node", "broker", "reply"));
            // The success reply is what lets the client's connect return.
            end.sender.send(hs.buildSuccessMgram(new ConnectData(csc, "broker", "node", 7)));
            return mp;
        } catch (EInauthenticClient e) {
            // An error mgram is sent before the socket is closed, and the client's connect then
            // throws EInauthenticClient, as the tests check.
            end.sender.send(MgramCreator.buildErrorMgram(-25, 0, null, 0));
            end.close();
            return e;
        }
    }

    /** Connects user/password to a broker with the given SPI and suite; returns the client and what the broker made of it. */
    static Object[] connect(String user, String pw, IAuthentication spi, IPluggableCipherSuite suite) throws Exception {
        return connect(new Connection("app", new Credentials(user, pw), new MessageHandler()), spi, suite);
    }

    static Object[] connect(Connection con, IAuthentication spi, IPluggableCipherSuite suite) throws Exception {
        // The port the server is bound to is read back with getLocalPort for the client's URL.
        ProgressServerSocket server = ProgressSocketFactory.getFactory(ProgressSocketFactory.TCP)
            .createProgressServerSocket(null, 0, 1, ProgressInetAddress.getLocalLoopbackAddress(), null);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            // The broker runs on its own thread because the client's connect blocks until the
            // handshake is done.
            Future<Object> broker = ex.submit(() -> serve(server, spi, suite));
            con.setConnectTimeout(10);
            Object err = null;
            try {
                con.connectWithRecoveryOpt("tcp://127.0.0.1:" + server.getLocalPort(), false);
            } catch (EInauthenticClient e) {
                err = e;
            }
            // The bounded wait makes a stuck handshake fail the test instead of hanging it. The
            // array holds the client, what serve returned (a protection or the refusal), and the
            // client's exception or null.
            return new Object[] {con, broker.get(10, TimeUnit.SECONDS), err};
        } finally {
            // A new server is made for each connect and closed here.
            ex.shutdownNow();
            server.close();
        }
    }

    /** What the client encrypts with its session key, the broker's protection decrypts. */
    static void assertSameSessionKey(Connection con, IMessageProtection broker) throws Exception {
        // The message is exactly one 16-byte block, so a cipher without padding keeps its length
        // at 16.
        byte[] msg = "a 16-byte block!".getBytes(), wire = new byte[16], back = new byte[16];
        assertEquals(16, con.getClientSender().getMessageProtection().encryptWithSessionKey(msg, 0, 16, wire, 0));
        // The ciphertext must differ from the message, or the round trip would prove nothing.
        assertFalse(Arrays.equals(msg, wire));
        broker.decryptWithSessionKey(wire, 0, 16, back, 0);
        assertArrayEquals(msg, back);
    }

    @Test
    void passwordChallengeConnectsTheRightPasswordAndRefusesAWrongOne() throws Exception {
        Object[] r = connect("alice", "secret", null, SonicCipherSuite.getInstance());
        Connection con = (Connection) r[0];
        assertTrue(con.isConnected());
        assertEquals("alice", con.getSecurityContext().getUid());
        assertTrue(con.getClientSender().getMessageProtection().isSonicCipherSuite());
        assertSameSessionKey(con, (IMessageProtection) r[1]);
        con.close();

        r = connect("alice", "wrong", null, SonicCipherSuite.getInstance());
        // The broker refused the wrong password, the client's connect threw, and the connection is
        // left unconnected.
        assertInstanceOf(EInauthenticClient.class, r[1]);
        assertInstanceOf(EInauthenticClient.class, r[2]);
        assertFalse(((Connection) r[0]).isConnected());
    }

    @Test
    void externalUserGetsTheBrokersCipherSuiteForMessageProtection() throws Exception {
        IAuthentication spi = new IAuthentication() {
            public void setConfigInfo(HashMap c) { }
            public void init() { }
            public boolean aquireClientCredentials() { return true; }
            public IPasswordUser[] updateUserInfo(String[] u) { return null; }
            public IPasswordUser authenticate(String user, byte[] cred, X509Certificate[] certs) throws UnauthenticatedException {
                // Any user is accepted, but only with the password pw2.
                if (!Arrays.equals("pw2".getBytes(), cred)) throw new UnauthenticatedException("bad password");
                return new IPasswordUser() {
                    public String getName() { return user; }
                    public byte[] getPassword() { return cred; }
                    public String[] getGroups() { return new String[] {"staff"}; }
                };
            }
        };
        // AES in ECB mode with no padding, a 128-bit key and SHA-256 as the digest.
        IPluggableCipherSuite aes = AbstractCipherSuite.getCipherSuiteInstance(null, null, "AES/ECB/NoPadding", 128, null, null, "SHA-256");
        Object[] r = connect("bob", "pw2", spi, aes);
        Connection con = (Connection) r[0];
        assertTrue(con.isConnected());
        IMessageProtection client = con.getClientSender().getMessageProtection(), broker = (IMessageProtection) r[1];
        assertFalse(client.isSonicCipherSuite());
        // A 128-bit key is 16 bytes long.
        assertEquals(16, con.getSecurityContext().getSessionKey().length);
        assertSameSessionKey(con, broker);
        con.close();

        r = connect("bob", "nope", spi, aes);
        assertInstanceOf(EInauthenticClient.class, r[2]);
    }

    /**
     * A connection being converted (replication, interbroker, routing) stops its listener at the
     * broker's convert reply, not at an ack read while it waits for that reply: what follows the
     * reply belongs to the converted connection.
     */
    @Test
    void aConvertingConnectionsListenerStopsAtTheConvertReplyOnly() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        Connection con = new Connection("app", new Credentials("alice", "secret"), new MessageHandler()) {
            // This records the point at which the listener stops.
            protected void pauseIfMark() { seen.add("stop"); }
        };
        connect(con, null, SonicCipherSuite.getInstance());
        assertTrue(con.isConnected());
        CountDownLatch acks = new CountDownLatch(2);
        con.setAckListener(ack -> { seen.add("ack"); acks.countDown(); });
        // The reply is sent ahead of the two acks; the listener must stop once, at the reply, and
        // still pass both acks on.
        IMgram reply = s_end.conv.createMgram(true);
        reply.setType((byte) 22);
        reply.setRequestReplySend();
        reply.setBody(new byte[9]);
        s_end.sender.send(reply);
        s_end.sender.send(MgramCreator.buildAck(1, (short) 0, 0));
        s_end.sender.send(MgramCreator.buildAck(2, (short) 0, 0));
        assertTrue(acks.await(10, TimeUnit.SECONDS));
        // If an ack were taken as the stop point, "stop" would come after an ack or appear twice.
        assertEquals(Arrays.asList("stop", "ack", "ack"), seen);
        con.close();
    }
}
