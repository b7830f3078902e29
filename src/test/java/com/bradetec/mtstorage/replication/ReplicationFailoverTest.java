package com.bradetec.mtstorage.replication;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvenix.ReplicationController;
import com.zenvenix.ReplicationStateHandler;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The failover rule the directory service's replication rests on: a standby backup
 * whose controller (the DS: the container's allow-failover setting) refuses stays standby when its
 * primary stops (the failover itself runs in DSReplicationJobsTest).
 */
class ReplicationFailoverTest {
    /** Also keeps the replication's messages. */
    static class Messages extends ReplicationTest.States {
        /**
         * StringBuffer is synchronized, because messages arrive on replication threads while the
         * test reads them.
         */
        final StringBuffer messages = new StringBuffer();
        public void newMessage(String message, boolean warning) { messages.append(message).append('\n'); }
    }

    /** A primary (active, new store) and a backup (empty store, copied from the primary), both running. */
    static ReplicationManager[] startPair(File dir, ReplicationController backupController,
                                          ReplicationTest.States p, ReplicationTest.States b) throws Exception {
        // One connection, as the DS gives it: both ends on the loopback address, each on a port
        // found free.
        HashMap conn = new HashMap();   // one connection as the DS gives it
        conn.put("PROTOCOL", "TCP");
        conn.put("WEIGHT", 1);
        conn.put("PRIMARY_ADDR", "127.0.0.1");
        conn.put("BACKUP_ADDR", "127.0.0.1");
        conn.put("PRIMARY_PORT", ReplicationTest.freePort());
        conn.put("BACKUP_PORT", ReplicationTest.freePort());
        HashMap[] conns = {conn};
        HashMap params = new HashMap();
        // A much shorter ping interval than in ReplicationTest, so the lost primary is noticed
        // within the wait below.
        params.put("REPLICATION_PING_INTERVAL", 1);
        params.put("REPLICATION_RETRY_INTERVAL", 180);
        String primaryDb = new File(dir, "p.odb").getPath(), backupDb = new File(dir, "b.odb").getPath();
        // Each side waits in its constructor for the other, so the primary is built on its own
        // thread.
        FutureTask<ReplicationManager> start = new FutureTask<>(() -> new ReplicationManager(
                new ReplicationController() {}, p, primaryDb, params, true, true, true, false, conns));
        new Thread(start).start();
        ReplicationManager backup = new ReplicationManager(backupController, b, backupDb, params, false, false, false, false, conns);
        ReplicationManager primary = start.get(60, TimeUnit.SECONDS);
        p.await(ReplicationStateHandler.ACTIVE);
        b.await(ReplicationStateHandler.STANDBY);
        return new ReplicationManager[] {primary, backup};
    }

    @Test
    void aBackupWhoseControllerRefusesStaysStandby(@TempDir File dir) throws Exception {
        ReplicationTest.States p = new ReplicationTest.States();
        Messages b = new Messages();
        ReplicationManager[] pair = startPair(dir, new ReplicationController() {
            public boolean allowedToGetActive() { return false; }
        }, p, b);
        try {
            pair[0].close();
            // Waits at most 300 x 100 ms = 30 seconds for the backup to report the loss.
            for (int i = 0; i < 300 && b.messages.indexOf("Lost all replication connections") < 0; i++)
                Thread.sleep(100);
            assertTrue(b.messages.indexOf("Lost all replication connections") >= 0, b.messages.toString());
            // Drains states until none arrives for 3 seconds. None of them may be ACTIVE.
            for (Short s; (s = b.states.poll(3, TimeUnit.SECONDS)) != null; )
                assertNotEquals(ReplicationStateHandler.ACTIVE, s.shortValue());
            // A backup that stayed standby has no active storage.
            assertNull(pair[1].getActiveStorage());
        } finally {
            // The primary was already closed at the start of the try, so only the backup is closed
            // here.
            pair[1].close();
        }
    }
}
