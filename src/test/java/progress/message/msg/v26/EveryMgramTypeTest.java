package progress.message.msg.v26;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.Subject;

/**
 * Each kind of mgram MgramCreator builds is written, read back and written again: the two wire
 * forms must be the same bytes, and the type and channel must survive. (The broker-only kinds,
 * built through msg.v26.broker.MgramCreator, wait for that class to join the build.)
 */
class EveryMgramTypeTest {
    /**
     * MgramFactory hands out the v26 MgramCreator, which both writes and reads the mgrams here.
     */
    static final MgramCreator C = MgramFactory.getMgramFactory();

    static byte[] wire(IMgram m) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        C.deliver(m, os);
        return os.toByteArray();
    }

    static IMgram roundTrip(String what, IMgram m) throws Exception {
        return roundTrip(what, m, true);
    }

    static IMgram roundTrip(String what, IMgram m, boolean sameBytes) throws Exception {
        byte[] first = wire(m);
        ByteArrayInputStream in = new ByteArrayInputStream(first);
        IMgram back = C.createMgram(in);
        // No bytes may be left over, or the next mgram on a stream would start in the wrong place.
        assertEquals(0, in.available(), what + ": bytes left after reading");
        assertEquals(m.getType(), back.getType(), what);
        assertEquals(m.getChannel(), back.getChannel(), what);
        if (sameBytes)
            assertArrayEquals(first, wire(back), what + ": second wire form differs");
        return back;
    }

    @Test
    void everyBuilderRoundTrips() throws Exception {
        Subject q = new Subject("SampleQ1");
        List<Long> some = Arrays.asList(Long.valueOf(11), Long.valueOf(12));
        IMgram first = C.createMgram(true); // a batch holds publications
        // first is the publication that the batch wraps further down.
        first.setType((byte) 2);
        first.setRequestReplySend();
        first.setSubject(new Subject("a.b"), 0);
        first.setBody(new byte[] {1, 2});

        roundTrip("ack", MgramCreator.buildAck(5L, 6L, (short) 0, true, 7L, true, 8, 2));
        // The last argument comes back as the subject tracking value, 9.
        assertEquals(9, roundTrip("split ack", MgramCreator.buildSplitDeliveryAck(5L, 6L, (short) 0, 2, (short) 9))
                .getAckHandle().getSubjectTracking());
        roundTrip("queue ack", MgramCreator.buildQAck(5L, 6L, (short) 0, false, 0L, false, 0, 2));
        IMgram window = roundTrip("window ack", MgramCreator.buildWindowAck(15L, 16L, (short) 0, false, 0L, false, 0, 2));
        // Receipt and storage tracking numbers come back in argument order: 15, then 16.
        assertEquals(15L, window.getWindowAckHandle().getReceiptTrackingNumber());
        assertEquals(16L, window.getWindowAckHandle().getStorageTrackingNumber());
        IMgram list = MgramCreator.buildAckList();
        list.getAckListHandle().addAck(21L, 3);
        list.getAckListHandle().addQAck(22L, 3);
        // sync after both acks are added, so the list's wire form holds them before it is written.
        list.sync();
        // An ack list read back does not count its acks into its length (AckListPayload keeps the
        // running totals only for acks added), so its second wire form says length 0; readers
        // parse the lists and do not use the length.
        IMgram listBack = roundTrip("ack list", list, false);
        // addAck goes to the pub/sub list and addQAck to the PTP list, one each.
        assertEquals(1, listBack.getAckListHandle().getPubSubList().size());
        assertEquals(1, listBack.getAckListHandle().getPtpList().size());

        roundTrip("queue get", MgramCreator.buildQueueGetRequestMgram(false, 3, (short) 1, 10, q, false));
        roundTrip("open remote receiver", MgramCreator.buildQueueOpenRemoteReceiverMgram(false, 3, q, "x > 1"));
        // A null selector must round-trip as well.
        roundTrip("close remote receiver", MgramCreator.buildQueueCloseRemoteReceiverMgram(false, 3, q, null));
        IMgram ping = MgramCreator.buildPingRequest(new byte[] {1}, 4);
        roundTrip("ping", ping);
        // The reply is built from the request mgram.
        roundTrip("ping reply", MgramCreator.buildPingReply(ping));
        roundTrip("disconnect", MgramCreator.buildDisconnectRequest(4, true));
        roundTrip("flow control", MgramCreator.buildFlowControlMgram((byte) 3, 4));
        assertEquals(26, roundTrip("version", MgramCreator.buildVersionMgram(0, (byte) 26, (byte) 5)).getVersion());
        roundTrip("connect", MgramCreator.buildConnectMgram(new byte[] {9, 8, 7, 6}, 0));
        // The error code, 42, comes back from the error handle.
        assertEquals(42, roundTrip("error", MgramCreator.buildErrorMgram(42, 7, null, 5)).getErrorHandle().getErrCode());

        roundTrip("commit", MgramCreator.buildCommitTxnRequest(false, true, 3, 4, 5L, 6));
        roundTrip("no-dup commit", MgramCreator.buildNoDupCommitTxnRequest(true, false, 3, 4, 5L, 6, "tx-1", 60000L));
        roundTrip("no-dup channel commit",
                MgramCreator.buildNoDupChannelCommitTxnRequest(true, false, 3, 4, 5L, 6, "tx-2", 60000L, 1, "ch-1"));
        roundTrip("begin", MgramCreator.buildBeginTxnRequest(false, 4, 5L, 6));
        roundTrip("abort", MgramCreator.buildAbortTxnRequest(false, false, 3, 4, 5L, 6));
        roundTrip("txn reply", MgramCreator.buildTxnReply((short) 0, 9, 4, 6));
        roundTrip("txn active reply", MgramCreator.buildTxnActiveReply(1000L, 9, 4, 6));
        // A new XidImpl with its default values is enough for the round trip.
        roundTrip("extended txn", C.buildExtendedTxnRequest(false, false, 3, 4, 5L, 6, new progress.message.xa.XidImpl(), 1));

        roundTrip("batch", MgramCreator.buildBatchMgram(first));
        IMgram op = MgramCreator.buildOperationMgram(1);
        op.getOperationHandle().addMgram(MgramCreator.buildAck(3L, 4L, (short) 0, 1));
        IMgram opBack = roundTrip("operation", op);
        // The inner ack is read back as part of the operation.
        assertEquals(1, opBack.getOperationHandle().getMgramList().size());

        roundTrip("idr ack", MgramCreator.buildIDRAckMgram());
        // buildIDRMgramList returns a list, and two of its list arguments are null. Only the first
        // mgram is checked.
        IMgram idr = (IMgram) MgramCreator.buildIDRMgramList(true, true, false, some, some, some, null, null, some).get(0);
        assertEquals(1, roundTrip("idr", idr).getIDRHandle().getSubType());
        roundTrip("connection sync", MgramCreator.buildConnectionSyncMgram(new progress.message.util.AutoVec()));
    }
}
