package progress.message.msg.v26;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import progress.message.ft.FTMgramFactory;
import progress.message.ft.FTReflectionOperation;
import progress.message.msg.IMgram;
import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/** Mgrams built by MgramCreator, written to the wire and read back. */
class MgramRoundTripTest {
    /** A connection's reader: the wire carries time left to live, which it turns back into an expiry. */
    static IMgram wire(IMgram m) throws Exception {
        MgramCreator c = new MgramCreator();
        Hashtable<String, Object> props = new Hashtable<>();
        props.put(MgramConstants.TTE_TTL_CONVERT, Boolean.TRUE);
        c.initializeConverter(props);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        c.deliver(m, os);
        IMgram back = c.createMgram(new ByteArrayInputStream(os.toByteArray()));
        assertEquals(m.getType(), back.getType());
        assertEquals(m.getChannel(), back.getChannel());
        return back;
    }

    @Test
    void controlMgramsSurviveTheWire() throws Exception {
        IMgram ack = wire(MgramCreator.buildAck(77L, 5L, (short) 3, 9));
        assertEquals(77L, ack.getAckHandle().getTrackingNumber());
        assertEquals(5L, ack.getAckHandle().getClientID());
        assertEquals(3, ack.getAckHandle().getErr());

        IMgram ping = wire(MgramCreator.buildPingRequest(new byte[] {1, 2, 3}, 4));
        assertArrayEquals(new byte[] {1, 2, 3}, ping.getRawBody());

        ITXNRequestHandle t = wire(MgramCreator.buildTxnRequest(true, 12, 34, 56L, 2)).getTXNRequestHandle();
        assertEquals(MgramConstants.TX_REQUEST_COMMIT_SUBTYPE, t.getType());
        assertTrue(t.isChained());
        assertEquals(12, t.getTID());
        assertEquals(34, t.getReplyTracking());
        assertEquals(56L, t.getClientId());

        IMgram fs = wire(MgramFactory.getMgramFactory().buildFailoverStatusNotification(
                1, new String[] {"tcp://a:1"}, new String[] {"tcp://b:2", "ssl://c:3"}));
        assertEquals(1, fs.getFailoverStatusNotificationHandle().getState());
        assertArrayEquals(new String[] {"tcp://a:1"}, fs.getFailoverStatusNotificationHandle().getLocalURLs());
        assertArrayEquals(new String[] {"tcp://b:2", "ssl://c:3"},
                fs.getFailoverStatusNotificationHandle().getStandbyURLs());
    }

    @Test
    void publishedMessageKeepsSubjectBodyAndLabel() throws Exception {
        IMgram m = MgramFactory.getMgramFactory().createMgram(true);
        m.setType((byte) 2);
        m.setRequestReplySend();
        m.setChannel(7);
        m.setPriority((byte) 6);
        m.setGuarenteed(4242L);
        long expiry = System.currentTimeMillis() + 60_000L;
        m.setTTE(expiry);
        m.setSubject(new Subject("orders.eu.new"), 0);
        m.setBody("hello".getBytes("UTF-8"));

        IMgram back = wire(m);
        assertEquals("orders.eu.new", back.getSubject().getSubjectString());
        assertEquals("hello", new String(back.getRawBody(), "UTF-8"));
        assertEquals(6, back.getPriority());
        assertTrue(back.isGuarenteed());
        assertEquals(4242L, back.getGuarenteedTrackingNum());
        assertTrue(back.isTTE());
        assertTrue(Math.abs(expiry - back.getTTE()) < 5_000L, "expiry " + back.getTTE());

        // serialize/unserialize (the store format) gives the same mgram
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        MgramFactory.getMgramFactory().serialize(os, back);
        ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
        assertEquals(26, is.read()); // the format version, read by the store before unserialize
        IMgram stored = MgramFactory.getMgramFactory().unserialize(is);
        assertEquals("orders.eu.new", stored.getSubject().getSubjectString());
        assertEquals(4242L, stored.getGuarenteedTrackingNum());
        assertArrayEquals(back.getRawBody(), stored.getRawBody());
    }

    @Test
    void replicatedReflectionCallReadsOnlyParameterTypes() throws Exception {
        boolean inBroker = SessionConfig.IN_BROKER;
        SessionConfig.IN_BROKER = true;
        try {
            FTReflectionOperation op = FTMgramFactory.createReflectionOperation();
            op.addMethod(3, "updateRemoteBroker", new Class[] {long.class, String.class}, new Object[] {7L, "tcp://b:2"});
            FTMgramFactory.createReflectionOperation(wire(op.createFTReflectionMgram()));
            FTReflectionOperation other = FTMgramFactory.createReflectionOperation();
            other.addMethod(3, "updateRemoteBroker", new Class[] {java.util.Date.class}, new Object[] {new java.util.Date()});
            IMgram refused = wire(other.createFTReflectionMgram());
            assertThrows(InvalidClassException.class, () -> FTMgramFactory.createReflectionOperation(refused));
        } finally {
            SessionConfig.IN_BROKER = inBroker;
        }
    }
}
