package com.bradetec.mtstorage.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mtstorage.IStorage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogScrollerUtilityTest {
    @Test
    void dumpsTheNotesOfAStorageLog(@TempDir File dir) throws Exception {
        String db = new File(dir, "db").getPath();
        IStorage s = new Storage();
        s.open(db, true, new HashMap());
        Long tx = s.begin();
        // Allocates 3 bytes and fills them with "abc" in one transaction. The log then holds
        // allocate, replace and update notes.
        long dbk = s.allocate(tx, 0, (byte) 102, 3);
        s.update(tx, dbk, "abc".getBytes(), 0, 3);
        s.commit(tx);
        s.close();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // The utility prints to System.out. The finally block restores it even though main throws.
        System.setOut(new PrintStream(out, true));
        try {
            // the dump reads on until it runs past the last note
            assertThrows(Exception.class, () -> LogScrollerUtility.main(new String[] {db}));
        } finally {
            System.setOut(saved);
        }
        String dump = out.toString();
        assertTrue(dump.contains("AllocateLogicalNote transaction: 1 start: true"), dump);
        assertTrue(dump.contains("ReplaceNote dbk " + dbk + " lead true"), dump);
        // The update's closing note comes after the replace note.
        assertTrue(dump.indexOf("UpdateLogicalNote transaction: 1 start: false") > dump.indexOf("ReplaceNote"), dump);
    }
}
