package progress.message.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.*;
import org.junit.jupiter.api.Test;

import progress.message.util.server.ReOrderBuffer;

class UtilTest {
    @Test
    void longHashTableGrowsAndKeepsEveryKey() {
        LongHashTable<String> t = new LongHashTable<>(2);
        for (long k = -50; k < 50; k++) t.put(k * 0x100000000L, "v" + k);
        assertEquals(100, t.size());
        assertEquals("v7", t.get(7 * 0x100000000L));
        assertEquals("v7", t.remove(7 * 0x100000000L));
        assertNull(t.get(7 * 0x100000000L));
        assertEquals("v8", t.put(8 * 0x100000000L, "x"));
        Set<Long> keys = new HashSet<>();
        for (Enumeration<Long> e = t.keys(); e.hasMoreElements(); ) keys.add(e.nextElement());
        assertEquals(99, keys.size());
        LongHashTable<String> c = (LongHashTable<String>) t.clone();
        t.clear();
        assertEquals(99, c.size());
        assertTrue(t.isEmpty());
    }

    @Test
    void indexedListKeepsOrderAndRejectsDuplicateKeys() throws Exception {
        IndexedList<String> l = new IndexedList<>();
        l.append(3, "a");
        l.append(1, "b");
        assertFalse(l.appendNoDup(3, "c"));
        assertThrows(EDuplicateKey.class, () -> l.append(1, "d"));
        l.append(2, "e");
        assertEquals("b", l.remove(1).obj);
        assertNull(l.get(1));
        assertEquals(List.of("a", "e"), Collections.list(l.elements()));
        assertEquals(List.of("e", "a"), Collections.list(l.elementsInReverse()));
        assertEquals(2, l.count());
    }

    @Test
    void priorityQueueTakesHighestFirstAndFifoWithin() {
        PriorityQueue q = new PriorityQueue(10);
        q.enqueue("low", 0);
        q.enqueue("hi1", 9);
        q.enqueue("mid", 4);
        q.enqueue("hi2", 42);
        assertEquals(1, q.getEnqueuedBelow(4));
        assertEquals(0, q.getMaxNonEmptyPriorityBelow(4));
        assertEquals("hi1", q.dequeueAtOrAbove(5));
        assertEquals("hi2", q.dequeueAtOrAbove(5));
        assertNull(q.dequeueAtOrAbove(5));
        assertEquals("mid", q.dequeue());
        assertEquals("low", q.dequeue());
        assertTrue(q.isEmpty());
    }

    @Test
    void priorityPushFollowsWhatWasQueuedAndPrecedesWhatFollowsBelowIt() {
        progress.message.zclient.OutQueue q = new progress.message.zclient.OutQueue(13);
        q.enqueue("live4", 4);
        q.enqueue("live9", 9);
        progress.message.msg.IMgram marker = progress.message.msg.v26.MgramCreator.buildLastMessageNotification(1L);
        q.enqueuePriorityPush(marker, 0, 9, true);
        q.enqueue("later4", 4);
        q.enqueue("control", 11);
        assertEquals("control", q.dequeue());
        assertEquals("live9", q.dequeue());
        assertEquals("live4", q.dequeue());
        assertSame(marker, q.dequeue());
        assertEquals("later4", q.dequeue());
    }

    @Test
    void wireStringsAndNumbersRoundTrip() throws Exception {
        String s = "a\u0000\u00e9\u20ac\ud83d\ude00";
        byte[] utf = StringUtil.stringToUTF(s);
        assertEquals(utf.length, StringUtil.lengthUTF(s));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new DataOutputStream(bos).writeUTF(s);
        assertArrayEquals(bos.toByteArray(), utf);
        StreamUtil.writeUTF(s, bos);
        StreamUtil.write6ByteLong(0xABCDEF123456L, bos);
        StreamUtil.writeLong(-2L, bos);
        InputStream in = new ByteArrayInputStream(bos.toByteArray());
        assertEquals(s, StreamUtil.readUTF(in));
        assertArrayEquals(utf, StreamUtil.readUTFString(in));
        assertEquals(0xABCDEF123456L, StreamUtil.read6ByteLong(in));
        assertEquals(-2L, StreamUtil.readLong(in));
        assertThrows(EOFException.class, () -> StreamUtil.readByte(in));
        assertThrows(UTFDataFormatException.class, () -> StringUtil.UTFToString(new byte[] {0, 2, (byte) 0xC3, 0x41}, 0));
        byte[] b = new byte[8];
        ArrayUtil.write6ByteLong(b, 1, 0xFFFFFFFFFFFFL);
        assertEquals(0xFFFFFFFFFFFFL, ArrayUtil.read6ByteLong(b, 1));
        ArrayUtil.writeShort(b, 0, -3);
        assertEquals(-3, ArrayUtil.readShort(b, 0));
    }

    @Test
    void compressedBlocksRoundTripAcrossFlushes() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        long[] delivered = new long[1];
        OutputStream out = new CompressedBlockOutputStream(wire, 16, new IMetricsListener() {
            public void updateBytesRcvdStats(long v) {}
            public void updateBytesDelvdStats(long v) { delivered[0] += v; }
        });
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 7);
        out.write(data, 0, 40);
        out.flush();
        out.write(data, 40, 60);
        out.flush();
        assertEquals(wire.size(), delivered[0]);
        InputStream in = new CompressedBlockInputStream(new ByteArrayInputStream(wire.toByteArray()), null);
        assertArrayEquals(data, in.readAllBytes());
        assertNull(CompressionFactory.getInstance("no.such.Factory"));
        assertNull(CompressionFactory.getInstance("java.lang.String"));
    }

    @Test
    void debugNamesSelectFlagsAndCallbacks() {
        DebugState.parse("Connection=0x480, Session");
        DebugState.parseCallbacks("Connection=my.Callback");
        DebugState.setDiagnosticLevel(0);
        assertEquals(0x480, DebugState.getDiagnosticFlags("Connection(app1)"));
        assertEquals(0x80, DebugState.getDiagnosticFlags("Session 3"));
        assertFalse(DebugState.get("Other"));
        assertEquals("my.Callback", DebugState.getCallback("Connection"));
        DebugState.parse(null);
        assertEquals(0, DebugState.getDiagnosticFlags("Connection"));
    }

    @Test
    void undeliveredDestinationsAndUrlDestinations() {
        DestinationInfo q = new DestinationInfo("nodeB::$Q.SonicMQ.deadMessage", "nodeA");
        assertEquals("nodeB", q.getRouting());
        assertTrue(q.isQueue());
        assertEquals("SonicMQ.deadMessage", q.getSubject());
        assertTrue(new DestinationInfo("nodeB::prices", "nodeA").isRemoteTopic());
        assertFalse(new DestinationInfo("nodeA::prices", "nodeA").isRemoteTopic());
        assertNull(new DestinationInfo("$Q.q", "nodeA").getRouting());
        assertEquals("$URL.https.h.example:8443", DraDestUtil.httpUrlToRoutingSubject(" HTTPS://H.example:8443/a, http://x", true));
        assertEquals("$URL.http.h:80.a.b", DraDestUtil.httpUrlToRoutingSubject("http://h:80/a/b", false));
        assertNull(DraDestUtil.httpUrlToRoutingSubject("ftp://h/", true));
        assertEquals("$Q.orders", DraDestUtil.resourceToSecSubject("QUEUE", "orders"));
    }

    @Test
    void reOrderBufferEvictsOnlyWhatANewMessageOverflows() {
        ReOrderBuffer b = new ReOrderBuffer(100);
        b.buffer("b", 2, 70);
        b.buffer("c", 3, 10);
        b.buffer("d", 4, 10);
        assertTrue(b.buffer("a", 1, 20));
        assertEquals(3, b.getCount());
        assertEquals(100, b.getSize());
    }
}
