package progress.message.jimpl.channel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChannelRecoveryLogTest {
    static final String RFC = "progress.message.jimpl.channel.RecoverableFileChannel";
    @TempDir File dir;

    /**
     * The recovery directory is a system property, so it is cleared after each test to keep the
     * temp directory out of other tests.
     */
    @AfterEach void reset() { System.clearProperty(ChannelRecoveryLog.RECOVERY_DIRECTORY_PROPERTY); }

    @Test
    void senderStateIsSavedAlternatelyAndTheNewestCompleteRecordIsRestored() throws Exception {
        System.setProperty(ChannelRecoveryLog.RECOVERY_DIRECTORY_PROPERTY, dir.getPath());
        ChannelRecoveryLog log = new ChannelRecoveryLog("big/1");
        SendSaverVisitor v = new SendSaverVisitor(log);
        v.setChannelClassName(RFC);
        v.setChannelID("big/1");
        v.setWindowSize(8);
        v.setFragmentSize(1024);
        v.setRetryInterval(5000);
        v.setRetryCount(3);
        v.setControlSenderSequenceNumber(4);
        v.setControlReceiverSequenceNumber(5);
        v.setLocalQueueName("$TMP$.local");
        v.setRemoteQueueName("$TMP$.remote");
        v.setFilename("/data/big.bin");
        v.setCurrentPos(17408);
        v.setFragmentSequenceNumber(17);
        v.save();
        // setNextFile sends the next save to the other record file, so the newest record and the
        // one before it are kept side by side.
        v.setNextFile();
        v.setCurrentPos(18432);
        v.setFragmentSequenceNumber(18);
        v.save();

        assertTrue(ChannelRecoveryLog.hasRecord("big/1"));
        assertEquals("big/1", ChannelRecoveryLog.unfinishedChannelIDs().firstElement());
        // Positions are the fragment number times the fragment size: 17 × 1024 = 17408, 18 × 1024
        // = 18432. The newest complete record is the second save.
        RFCChannelRecoverer r = ChannelRecoveryLog.read("big/1", null);
        assertFalse(r.isReceive());
        assertEquals(RFC, r.getChannelClassName());
        assertEquals(18432, r.getCurrentPos());
        assertEquals(18, r.getFragmentSequenceNumber());
        assertEquals("/data/big.bin", r.getFilename());
        assertEquals("$TMP$.remote", r.getRemoteQueueName());
        assertEquals(5000, r.getRetryInterval());

        // The "/" in the channel ID is percent-encoded in the file name ("big/1" becomes
        // "big%2F1"). SUFFIX_1 is the file the second save went to.
        File newest = new File(dir, "big%2F1" + ChannelRecoveryLog.SUFFIX_1);
        // Cutting 3 bytes leaves that record incomplete, so read falls back to the older record at
        // 17408.
        try (RandomAccessFile raf = new RandomAccessFile(newest, "rw")) { raf.setLength(raf.length() - 3); }
        assertEquals(17408, ChannelRecoveryLog.read("big/1", null).getCurrentPos());

        // After delete, no record remains for the channel.
        v.delete();
        assertFalse(ChannelRecoveryLog.hasRecord("big/1"));
    }

    @Test
    void receiverRecordWithoutFileRestoresNotSaving() throws Exception {
        System.setProperty(ChannelRecoveryLog.RECOVERY_DIRECTORY_PROPERTY, dir.getPath());
        ReceiverSaverVisitor v = new ReceiverSaverVisitor(new ChannelRecoveryLog("r"));
        v.setChannelClassName(RFC);
        v.setUUID("u-1");
        v.setUUIDttl(10);
        v.setAckSynAckReceived(true);
        v.save();
        RFCChannelRecoverer r = ChannelRecoveryLog.read("r", null);
        assertTrue(r.isReceive());
        // No filename was set, so the restored receiver is not saving to a file.
        assertFalse(r.isSaving());
        assertTrue(r.isAckSynAckReceived());
        assertEquals("u-1", r.getUUID());
    }
}
