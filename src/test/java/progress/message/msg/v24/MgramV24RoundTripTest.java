package progress.message.msg.v24;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import progress.message.msg.IMgram;
import progress.message.msg.MgramConstants;
import progress.message.zclient.EMgramVersionMismatch;

/** Version 24 mgrams (the format of older peers) written to a stream and read back. */
class MgramV24RoundTripTest {
    static final MgramCreator C = new MgramCreator();
    static {
        Hashtable<String, Object> props = new Hashtable<>();
        // The converter gets TTE_TTL_CONVERT set. The expiry check below allows 5 seconds of drift
        // on the round trip.
        props.put(MgramConstants.TTE_TTL_CONVERT, Boolean.TRUE);
        C.initializeConverter(props);
    }

    static IMgram wire(IMgram m) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        m.writeMgramToStream(os, true);
        IMgram back = C.createMgram(new ByteArrayInputStream(os.toByteArray()));
        // Every mgram sent through wire() must read back as version 24.
        assertEquals(24, back.getVersion());
        assertEquals(m.getType(), back.getType());
        assertEquals(m.getChannel(), back.getChannel());
        assertEquals(m.getPriority(), back.getPriority());
        return back;
    }

    @Test
    void controlAndDataMgrams() throws Exception {
        IMgram ack = wire(MgramCreator.buildAck(77L, 5L, (short) 3, 9));
        assertEquals(77L, ack.getAckHandle().getTrackingNumber());
        assertEquals(3, ack.getAckHandle().getErr());

        assertArrayEquals(new byte[] {4, 5}, wire(C.buildPingRequest(new byte[] {4, 5}, 2)).getRawBody());
        assertEquals(8, wire(C.buildFlowControlMgram((byte) 8, 1)).getFlowControlHandle().getMinPriority());

        IMgram data = C.createMgram(true);
        data.setType((byte) 2);
        data.setChannel(3);
        data.setGuarenteed(4242L);
        // Expiry is a minute ahead so it is still in the future when read back.
        long expiry = System.currentTimeMillis() + 60_000L;
        data.setTTE(expiry);
        ((Mgram) data).setSubject("orders.eu");
        data.setBody("hi".getBytes("UTF-8"));
        // sync is called once all fields are set and before the mgram is written.
        data.sync();
        Mgram back = (Mgram) wire(data);
        assertTrue(back.hasSubject());
        assertEquals("hi", new String(back.getRawBody(), "UTF-8"));
        assertTrue(back.isGuarenteed());
        assertEquals(4242L, back.getGuarenteedTrackingNum());
        assertTrue(Math.abs(expiry - back.getTTE()) < 5_000L, "expiry " + back.getTTE());
    }

    @Test
    void txnOfASyncedAckChangesInPlace() throws Exception {
        // After sync, setTxn must change the synced form in place. The output must equal that of
        // an ack built with txn 2 from the start.
        IMgram ack = MgramCreator.buildAck(77L, 5L, (short) 3, 9);
        ack.setTxn(1);
        ack.sync();
        ack.setTxn(2);
        IMgram fresh = MgramCreator.buildAck(77L, 5L, (short) 3, 9);
        fresh.setTxn(2);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ack.writeMgramToStream(os, true);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        fresh.writeMgramToStream(expected, true);
        assertArrayEquals(expected.toByteArray(), os.toByteArray());
    }

    @Test
    void versionMgramAndMismatch() throws Exception {
        IMgram v = C.buildVersionMgram(6, (byte) 25, (byte) 3);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        v.writeMgramToStream(os);
        IMgram back = C.createMgram(new ByteArrayInputStream(os.toByteArray()));
        assertEquals(4, back.getType());
        assertEquals(25, back.getVersion()); // type 4 reads whatever version it announces
        assertEquals(3, ((Mgram) back).getSessionVersion());

        // a v26 data mgram is not read as v24
        ByteArrayOutputStream os26 = new ByteArrayOutputStream();
        // The v26 factory writes the mgram; the v24 creator must refuse it and report the version
        // it found, 26.
        progress.message.msg.MgramFactory.getMgramFactory().deliver(
                progress.message.msg.v26.MgramCreator.buildAck(1L, 2L, (short) 0, 0), os26);
        EMgramVersionMismatch e = assertThrows(EMgramVersionMismatch.class,
                () -> C.createMgram(new ByteArrayInputStream(os26.toByteArray())));
        assertEquals(26, e.getVersion());
    }
}
