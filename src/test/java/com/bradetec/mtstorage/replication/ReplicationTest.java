package com.bradetec.mtstorage.replication;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.impl.Storage;
import com.zenvenix.ReplicationController;
import com.zenvenix.ReplicationStateHandler;
import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplicationTest {
    static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port. The socket is closed on return, so the port could
        // be taken again before it is used.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static class States extends ReplicationStateHandler {
        /**
         * Holds at most 50 states. Once it is full, add throws IllegalStateException.
         */
        final BlockingQueue<Short> states = new ArrayBlockingQueue<>(50);
        public void newState(short state) { states.add(state); }
        void await(short state) throws InterruptedException {
            // Skips states until the wanted one. poll returns null after 60 seconds without a
            // state, which ends in fail.
            for (Short s; (s = states.poll(60, TimeUnit.SECONDS)) != null; ) if (s == state) return;
            fail("state " + state + " not reached");
        }
    }

    @Test
    void backupMatchesPrimaryAfterUpdates(@TempDir File dir) throws Exception {
        HashMap conn = new HashMap();
        conn.put("PROTOCOL", "TCP");
        conn.put("PRIMARY_HOST", "127.0.0.1");
        conn.put("BACKUP_HOST", "127.0.0.1");
        conn.put("PRIMARY_PORT", freePort());
        conn.put("BACKUP_PORT", freePort());
        conn.put("WEIGHT", 1);
        HashMap[] conns = {conn};
        String primaryDb = new File(dir, "p.odb").getPath(), backupDb = new File(dir, "b.odb").getPath();
        HashMap params = new HashMap();
        params.put("REPLICATION_PING_INTERVAL", 30);
        params.put("REPLICATION_RETRY_INTERVAL", 180);
        ReplicationController controller = new ReplicationController() {};
        States p = new States(), b = new States();

        // each side waits in its constructor until it reaches the other, so they start side by side
        FutureTask<ReplicationManager> start = new FutureTask<>(
                () -> new ReplicationManager(controller, p, primaryDb, params, true, true, true, false, conns));
        new Thread(start).start();
        ReplicationManager backup = new ReplicationManager(controller, b, backupDb, params, false, false, false, false, conns);
        ReplicationManager primary = start.get(60, TimeUnit.SECONDS);
        // ids is declared outside the try so the checks after both managers close can use it.
        long[] ids = new long[20];
        try {
            p.await(ReplicationStateHandler.ACTIVE);
            b.await(ReplicationStateHandler.STANDBY);
            IStorage active = primary.getActiveStorage();
            for (int i = 0; i < ids.length; i++) {
                Long tx = active.begin();
                ids[i] = active.allocate(tx, i, (byte) 102, 4);
                // "v100".."v119" are four characters each, matching the 4-byte object size.
                active.update(tx, ids[i], ("v" + (100 + i)).substring(0, 4).getBytes(), 0, 4);
                active.commit(tx);
            }
            Long tx = active.begin();
            active.update(tx, ids[0], "last".getBytes(), 0, 4);
            active.delete(tx, ids[1]);
            active.commit(tx);
        } finally {
            // Both managers are closed before the backup's file is opened directly below.
            backup.close();
            primary.close();
        }
        IStorage copy = new Storage();
        // A plain Storage on the backup's file shows what replication wrote there.
        copy.open(backupDb, false, new HashMap());
        Long tx = copy.begin();
        byte[] buf = new byte[4];
        copy.get(tx, ids[0], buf, 0);
        assertEquals("last", new String(buf));
        assertNull(copy.get(tx, ids[1]));
        // Each object's class type was its index, so the last one has 19.
        assertEquals(19, copy.get(tx, ids[19], buf, 0).getClassType());
        assertEquals("v119", new String(buf));
        copy.commit(tx);
        copy.close();
    }
}
