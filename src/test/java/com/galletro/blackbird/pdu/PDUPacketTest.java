package com.galletro.blackbird.pdu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galletro.blackbird.io.EIOInsufficientDataException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class PDUPacketTest {
    private static byte[] bytes(PDUPacket p) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        PDUPacketSerializer.create().serialize(p, bo);
        return bo.toByteArray();
    }

    /** Header fields, both subheaders and the body survive serialize and deserialize; the wire size is exact. */
    @Test
    void dataPacketRoundTrip() throws Exception {
        // The data is bytes 1 to 3 of the array, {2, 3, 4}; the round trip must keep only that
        // range.
        PDUPacketData p = PDUPacketData.create(new byte[] {1, 2, 3, 4, 5}, 1, 3);
        PDUPacketHeader h = p.getHeader();
        h.setSrc(PDUPacketHeader.stringToUnicastAddr("5.6.7"));
        h.setDest(-2);
        h.setFlow(0x12345678);
        h.setSynchronous(true);
        h.setHtl((short) 200);
        h.setClazz((short) 3);
        h.setMulticastSubHeader(new PDUPacketSubHeaderMulticast("news.sport"));
        // 1L << 40 needs more than 32 bits, so the sequence number must keep all 64.
        h.setMultiConnectionSubHeader(new PDUPacketSubHeaderMultiConnection(1L << 40));
        byte[] wire = bytes(p);
        assertEquals(p.getWireSize(), wire.length);
        // First byte compared unsigned; the corrupt-packet test shows a different first byte is
        // refused as a format error.
        assertEquals(0xFE, wire[0] & 0xFF);

        PDUPacketData q = (PDUPacketData) PDUPacketSerializer.create().deserialize(new ByteArrayInputStream(wire));
        PDUPacketHeader g = q.getHeader();
        assertEquals("5.6.7", PDUPacketHeader.unicastAddrToString(g.getSrc()));
        assertEquals(-2, g.getDest());
        assertEquals(0x12345678, g.getFlow());
        // Zero latency was never set, so it must read back false.
        assertTrue(g.getSynchronous() && !g.getZeroLatency());
        assertEquals(200, g.getHtl());
        assertEquals(3, g.getClazz());
        assertEquals(255, g.getType());
        assertEquals("news.sport", g.getMulticastSubHeader().getTopic());
        assertEquals(1L << 40, g.getMultiConnectionSubHeader().getSequenceNumber());
        assertArrayEquals(new byte[] {2, 3, 4},
                Arrays.copyOfRange(q.getData(), q.getDataOffset(), q.getDataOffset() + q.getDataLength()));
        // A clone serializes to the same bytes as the original.
        assertArrayEquals(wire, bytes((PDUPacket) q.clone()));
    }

    /** Every cut of a packet whose topic is not plain ASCII asks for more data; the wire size is exact. */
    @Test
    void nonAsciiTopicCutsAskForMoreData() throws Exception {
        PDUPacketData p = PDUPacketData.create(new byte[4]);
        p.getHeader().setMulticastSubHeader(new PDUPacketSubHeaderMulticast("caf\u00e9.m\u00fcnchen"));
        byte[] wire = bytes(p);
        assertEquals(p.getWireSize(), wire.length);
        // n runs from 0 (nothing) to one byte short of the whole packet; none of these cuts may
        // parse.
        for (int n = 0; n < wire.length; n++) {
            byte[] cut = Arrays.copyOf(wire, n);
            assertThrows(EIOInsufficientDataException.class, () -> PDUPacketSerializer.create()
                    .deserialize(new ByteArrayInputStream(cut)), "cut at " + n);
        }
    }

    /** A partial packet asks for more data; a wrong magic number is a format error. */
    @Test
    void truncatedAndCorruptPackets() throws Exception {
        byte[] wire = bytes(PDUPacketData.create(new byte[8]));
        // Only 10 bytes of the packet: too few, so more data is asked for instead of a format
        // error.
        assertThrows(EIOInsufficientDataException.class, () -> PDUPacketSerializer.create()
                .deserialize(new ByteArrayInputStream(Arrays.copyOf(wire, 10))));
        // The array is full length again with only the first byte changed, so the failure comes
        // from that byte.
        wire[0] = 1;
        assertThrows(EPDUPacketFormatException.class, () -> PDUPacketSerializer.create()
                .deserialize(new ByteArrayInputStream(wire)));
    }
}
