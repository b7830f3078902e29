package progress.message.msg.v26;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.Subject;

/** Version 26 mgrams sent to an older peer by a converter, and read back through it. */
class MgramConverterTest {
    /**
     * Builds the converter for one peer version with no settings and checks it reports that
     * version.
     */
    static IMgramConverter converter(int version) throws Exception {
        IMgramConverter c = MgramFactory.getMgramConverter(version);
        c.initializeConverter(new Hashtable<>());
        assertEquals(version, c.getVersion());
        return c;
    }

    static IMgram viaConverter(IMgramConverter c, IMgram m) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        c.deliver(m, os);
        byte[] wire = os.toByteArray();
        assertEquals(c.getVersion(), wire[0]); // the static header leads with the peer's version
        // Reading back through the same converter turns the peer's bytes into a version 26 mgram
        // again, as the next assert checks.
        IMgram back = c.createMgram(new ByteArrayInputStream(wire));
        assertEquals(26, back.getVersion());
        assertEquals(m.getType(), back.getType());
        assertEquals(m.getChannel(), back.getChannel());
        return back;
    }

    static IMgram publication() throws Exception {
        IMgram m = MgramFactory.getMgramFactory().createMgram(true);
        m.setType((byte) 2);
        m.setRequestReplySend();
        m.setChannel(5);
        m.setGuarenteed(99L);
        m.setSubject(new Subject("prices.eu"), 0);
        m.setBody(new byte[] {7, 8, 9});
        // Sets up the sideband before getSidebandData is used, so the correlation id and
        // properties have somewhere to go.
        m.createSidebandDataIfNeeded();
        ISidebandData sd = m.getSidebandData();
        sd.setCorrelationID("c-1");
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("qty", Integer.valueOf(3));
        sd.setProperties(props);
        // Routing and the GSA flag go on the routing handle, not the sideband; the v25 test
        // expects both back there.
        m.getRoutingHandle().setRouting("nodeB");
        m.getRoutingHandle().setGSAPublication(true);
        return m;
    }

    @Test
    void v25PeerGetsAcksAndPublications() throws Exception {
        IMgramConverter c = converter(25);
        // Arguments are tracking number, client id and error code; 41 and 6 are asserted after the
        // round trip.
        IMgram ack = viaConverter(c, MgramCreator.buildAck(41L, 6L, (short) 0, 2));
        assertEquals(41L, ack.getAckHandle().getTrackingNumber());
        assertEquals(6L, ack.getAckHandle().getClientID());

        IMgram back = viaConverter(c, publication());
        assertEquals("prices.eu", back.getSubject().getSubjectString());
        assertArrayEquals(new byte[] {7, 8, 9}, back.getRawBody());
        assertEquals(99L, back.getGuarenteedTrackingNum());
        assertEquals("c-1", back.getSidebandData().getCorrelationID());
        assertEquals(Integer.valueOf(3), back.getSidebandData().getProperty("qty"));
        // routing and the GSA flag went over in the v25 sideband and are back on the routing handle
        assertEquals("nodeB", back.getRoutingHandle().getAllRoutingString());
        assertTrue(back.getRoutingHandle().isGSAPublication());
    }

    @Test
    void v24PeerGetsAcksFlowControlAndPublications() throws Exception {
        IMgramConverter c = converter(24);
        IMgram ack = viaConverter(c, MgramCreator.buildAck(42L, 7L, (short) 1, 3));
        assertEquals(42L, ack.getAckHandle().getTrackingNumber());
        assertEquals(7L, ack.getAckHandle().getClientID());
        assertEquals(1, ack.getAckHandle().getErr());
        // A version 24 peer also gets flow control mgrams; the minimum priority 9 must survive the
        // conversion.
        assertEquals(9, viaConverter(c, MgramCreator.buildFlowControlMgram((byte) 9, 4)).getFlowControlHandle().getMinPriority());

        IMgram back = viaConverter(c, publication());
        assertEquals("prices.eu", back.getSubject().getSubjectString());
        assertArrayEquals(new byte[] {7, 8, 9}, back.getRawBody());
        assertEquals(99L, back.getGuarenteedTrackingNum());
        assertEquals("c-1", back.getSidebandData().getCorrelationID());
        assertEquals("nodeB", back.getRoutingHandle().getAllRoutingString());
    }
}
