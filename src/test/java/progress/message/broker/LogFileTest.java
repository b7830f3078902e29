package progress.message.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * `LogFile dir` dumps the recovery log that InitBrokerDatabase made, after a syncpoint was
 * logged in it the way the broker logs it (after reading the log, where reading stopped), to
 * dir/dump.txt; a dump.filter selects event types by name.
 */
class LogFileTest
{
    @TempDir
    File dir;

    /**
     * Reads the whole log first. The write then starts where reading stopped, after the last
     * event, instead of over it.
     */
    static void logSyncpoint(String logDir) throws Exception
    {
        LogFile lf = new LogFile();
        lf.open(logDir + "/recoverylog1.bin", logDir + "/recoverylog2.bin", 8192);
        long[] end = new long[1];
        long next = lf.readLog(lf.beginRead(null), new EventListener() {
            public void onEndLog(long nextloc) { end[0] = nextloc; }
            public void onLogEventRead(LogEvent evt, long lastloc, long nextseq) { }
        });
        lf.getLogInputStream().seek(end[0]);
        LogOutputStream os = lf.beginWrite();
        LogEvent[] evts = { new SyncBeginEvt(), new SyncEndEvt(), new EOLEvent() };
        for (int i = 0; i < evts.length; i++) {
            // Sequence numbers continue from the one readLog returned. On the fresh log that gives
            // 1 and 2, as in the dump. The EOLEvent gets 0.
            evts[i].setSeqNo(i < 2 ? next + i : 0);
            evts[i].write2log(os, Long.MAX_VALUE);
        }
        os.flush();
        // Synced before closing, so the next LogFile.main run reads both events from the files.
        os.sync();
        lf.close();
    }

    @Test
    void dumpsTheRecoveryLog() throws Exception
    {
        InitBrokerDatabaseTest.create(dir);
        String logDir = new File(dir, "log").getPath();
        File dump = new File(logDir, "dump.txt");

        LogFile.main(new String[] { logDir });
        assertEquals(List.of("END: 10"), Files.readAllLines(dump.toPath()));

        logSyncpoint(logDir);
        LogFile.main(new String[] { logDir });
        assertEquals(List.of("READ: SyncBeginEvt seqno = 1 : SyncBeginEvt", "READ: SyncEndEvt seqno = 2 : SyncEndEvt",
                "END: 38"), Files.readAllLines(dump.toPath()));

        // With the filter, only SYNC_END_TYPE events are dumped. The END line is still written.
        Files.writeString(new File(logDir, "dump.filter").toPath(), "SYNC_END_TYPE=true\n");
        LogFile.main(new String[] { logDir });
        assertEquals(List.of("READ: SyncEndEvt seqno = 2 : SyncEndEvt", "END: 38"), Files.readAllLines(dump.toPath()));
    }

    @Test
    void flushWritesEditsInLaterBlocksAfterMovingBack() throws Exception
    {
        File f = new File(dir, "buffer.bin");
        LogStreamFile.RAF raf = new LogStreamFile.RAF(new RandomAccessFile(f, "rw"));
        LogBuffer buf = new LogBuffer("test", raf, 512, 4);
        buf.setCurrentBlock(0, false);
        buf.write(0, 1);
        buf.setCurrentBlock(2, false);
        buf.write(0, 3);
        // Moving back to block 1 before flushing is the case under test: the edit in block 2 must
        // still reach the file.
        buf.setCurrentBlock(1, false);
        buf.flushBuffer();
        raf.close();
        byte[] b = Files.readAllBytes(f.toPath());
        // With 512-byte blocks, block 2 starts at 2 × 512 = 1024. A shorter file yields 0, so the
        // assertion fails with a value rather than an index error.
        assertEquals(3, b.length > 1024 ? b[1024] : 0);
    }
}
