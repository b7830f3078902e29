package com.bradetec.mtstorage.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mtstorage.IBTreeManager;
import com.bradetec.mtstorage.IStorage;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageRecoveryTest {
    static final byte[] KEY = {1}, VALUE = {0, 0, 0, 0, 0, 0, 0, 42};

    /** Child process: commits an object and a B-tree entry, starts a second change, then dies. */
    public static void main(String[] args) throws Exception {
        IStorage s = new Storage();
        s.open(args[0], true, new HashMap());
        Long tx = s.begin();
        long dbk = s.allocate(tx, 7, (byte) 102, 5);
        s.update(tx, dbk, "hello".getBytes(), 0, 5);
        IBTreeManager trees = s.getBTreeManager();
        long tree = trees.createBTree(tx, true, null);
        trees.put(tx, tree, KEY, VALUE, null, false);
        s.commit(tx);
        Long tx2 = s.begin();
        s.update(tx2, dbk, "world".getBytes(), 0, 5);
        long lost = s.allocate(tx2, 7, (byte) 102, 3);
        trees.remove(tx2, tree, KEY, null);
        // The parent reads these three ids from standard output. They are flushed first because
        // halt ends the process without flushing.
        System.out.println(dbk + " " + tree + " " + lost);
        System.out.flush();
        // halt skips shutdown hooks and never closes the storage, so tx2 stays open, as after a
        // crash.
        Runtime.getRuntime().halt(0);
    }

    @Test
    void committedWorkSurvivesAnUncleanStopAndOpenWorkIsUndone(@TempDir File dir) throws Exception {
        String db = new File(dir, "db").getPath();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), StorageRecoveryTest.class.getName(), db)
                .redirectErrorStream(true).start();
        String[] ids = new String(p.getInputStream().readAllBytes()).trim().split("\\s+");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // On failure the message shows whatever the child printed.
        assertEquals(3, ids.length, String.join(" ", ids));
        long dbk = Long.parseLong(ids[0]), tree = Long.parseLong(ids[1]), lost = Long.parseLong(ids[2]);

        // The first open must recover from the log. The second checks that the recovered store
        // then opens as usual.
        for (int round = 0; round < 2; round++) { // recovery, then a plain reopen
            IStorage s = new Storage();
            s.open(db, false, new HashMap());
            Long tx = s.begin();
            byte[] buf = new byte[5];
            assertEquals(7, s.get(tx, dbk, buf, 0).getClassType());
            assertEquals("hello", new String(buf));
            // lost was allocated only in tx2, so undoing tx2 must leave no object at that key.
            assertNull(s.get(tx, lost));
            assertArrayEquals(VALUE, s.getBTreeManager().get(tx, tree, KEY, new byte[8], null));
            s.commit(tx);
            s.close();
        }
    }
}
