package com.bradetec.mtstorage.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mtstorage.AbstractBTreeIterator;
import com.bradetec.mtstorage.IBTreeManager;
import com.bradetec.mtstorage.IStorage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageRulesTest {
    /**
     * A two-byte big-endian key, so byte order matches numeric order for 0..65535.
     */
    static byte[] key(int i) { return new byte[] {(byte) (i >> 8), (byte) i}; }
    static byte[] value(int i) { byte[] v = new byte[8]; BitUtil.putLong(v, 0, i); return v; }

    static IStorage open(File dir) throws Exception {
        IStorage s = new Storage();
        s.open(new File(dir, "db").getPath(), true, new HashMap());
        return s;
    }

    @Test
    void btreeKeepsKeysInOrderThroughSplitsAndDeletes(@TempDir File dir) throws Exception {
        IStorage s = open(dir);
        IBTreeManager trees = s.getBTreeManager();
        Long tx = s.begin();
        long tree = trees.createBTree(tx, true, null);
        // 2000 entries inserted in descending order force node splits.
        for (int i = 1999; i >= 0; i--) trees.put(tx, tree, key(i), value(i), null, false);
        // Removes every third key from 0 (0, 3, ..., 1998): 667 keys, which leaves 1333.
        for (int i = 0; i < 2000; i += 3) assertArrayEquals(value(i), trees.remove(tx, tree, key(i), null));
        // Key 0 is already gone, so a second remove returns null.
        assertNull(trees.remove(tx, tree, key(0), null));
        s.commit(tx);

        tx = s.begin();
        assertFalse(trees.containsKey(tx, tree, key(3), null));
        assertTrue(trees.containsKey(tx, tree, key(4), null));
        for (boolean back : new boolean[] {false, true}) {
            AbstractBTreeIterator it = AbstractBTreeIterator.createIterator(tree, back);
            // last starts outside the key range so the strict order check passes for the first
            // key.
            int n = 0, last = back ? 2000 : -1;
            // advance moves the iterator before each read. The loop ends once it stands after the
            // last entry.
            for (trees.advance(tx, it, null); !it.getAfterLast(); trees.advance(tx, it, null), n++) {
                int k = ((it.getCurrentKey()[0] & 0xff) << 8) | (it.getCurrentKey()[1] & 0xff);
                assertTrue(back ? k < last : k > last);
                assertNotEquals(0, k % 3);
                assertArrayEquals(value(k), it.getCurrentValue());
                last = k;
            }
            assertEquals(1333, n);
        }
        // Key 0 was removed, so the first key is 1. 1999 = 3*666+1 was kept, so it stays last.
        assertArrayEquals(key(1), trees.getFirstKey(tx, tree, null));
        assertArrayEquals(key(1999), trees.getLastKey(tx, tree, null));
        s.commit(tx);
        s.close();
    }

    @Test
    void backwardIterationGoesOnWithTheNextSmallerValueWhenTheCurrentOneIsRemoved(@TempDir File dir) throws Exception {
        IStorage s = open(dir);
        IBTreeManager trees = s.getBTreeManager();
        Long tx = s.begin();
        long tree = trees.createBTree(tx, false, null);
        // This tree holds all three values under the one key, as the assertions below show.
        for (int i = 1; i <= 3; i++) trees.put(tx, tree, key(1), value(i), null, false);
        AbstractBTreeIterator it = AbstractBTreeIterator.createIterator(tree, true);
        trees.advance(tx, it, null);
        assertArrayEquals(value(3), it.getCurrentValue());
        // Removes the value the iterator stands on. The next advance must still land on value 2.
        trees.remove(tx, tree, key(1), value(3), null, false);
        trees.advance(tx, it, null);
        assertArrayEquals(value(2), it.getCurrentValue());
        s.commit(tx);
        s.close();
    }

    @Test
    void rollbackUndoesUpdatesAllocationsDeletesAndTreeChanges(@TempDir File dir) throws Exception {
        IStorage s = open(dir);
        IBTreeManager trees = s.getBTreeManager();
        Long tx = s.begin();
        // A 4-byte object and a 20000-byte one are both touched by the rolled-back transaction.
        long a = s.allocate(tx, 1, (byte) 102, 4), b = s.allocate(tx, 2, (byte) 102, 20000);
        s.update(tx, a, "aaaa".getBytes(), 0, 4);
        s.update(tx, b, new byte[20000], 0, 20000);
        long tree = trees.createBTree(tx, false, null);
        trees.put(tx, tree, key(1), value(1), null, false);
        s.commit(tx);

        // The snapshot is taken after the first commit and before the rolled-back changes.
        Long snapshot = s.createSnapshot();
        tx = s.begin();
        // Writing 6 bytes grows the 4-byte object, and rollback must bring its size back to 4.
        s.update(tx, a, "bbbbbb".getBytes(), 0, 6);
        s.delete(tx, b);
        long c = s.allocate(tx, 3, (byte) 102, 2);
        trees.put(tx, tree, key(2), value(2), null, false);
        trees.remove(tx, tree, key(1), value(1), null, false);
        s.rollback(tx);

        tx = s.begin();
        byte[] buf = new byte[20000];
        assertEquals(4, s.get(tx, a, buf, 0).getSize());
        assertEquals("aaaa", new String(buf, 0, 4));
        assertEquals(20000, s.get(tx, b).getSize());
        assertNull(s.get(tx, c));
        assertTrue(trees.contains(tx, tree, key(1), value(1), null));
        assertFalse(trees.containsKey(tx, tree, key(2), null));
        // This change is committed after the snapshot, which must not see it.
        s.update(tx, a, "cc".getBytes(), 0, 2);
        s.commit(tx);
        // the snapshot still sees the object as it was when it was taken
        assertEquals(4, s.get(snapshot, a, buf, 0).getSize());
        assertEquals("aaaa", new String(buf, 0, 4));
        s.deleteSnapshot(snapshot);
        s.close();
    }

    @Test
    void bufferedFileKeepsTheBytesBetweenTwoWrites(@TempDir File dir) throws Exception {
        File f = new File(dir, "f");
        Files.write(f.toPath(), "abcdefgh".getBytes());
        // The 16-byte buffer covers the whole 8-byte file. The bytes between the two writes must
        // survive the flush unchanged.
        BufferedRandomAccessFile file = new BufferedRandomAccessFile(f, "rw", 16);
        file.seek(0);
        file.write("X".getBytes());
        file.seek(4);
        file.write("Y".getBytes());
        file.close();
        assertEquals("XbcdYfgh", new String(Files.readAllBytes(f.toPath())));
    }

    /**
     * Collects what writeNote emits. The count it returns must equal the bytes written.
     */
    static byte[] encode(INote note) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = note.writeNote(new INoteWriter() {
            public void write(byte[] b, int off, int len) { out.write(b, off, len); }
            public void write(byte b) { out.write(b); }
        });
        assertEquals(out.size(), n);
        return out.toByteArray();
    }

    @Test
    void logNotesDecodeToWhatWasEncoded() throws Exception {
        BTreePutLogicalNote put = new BTreePutLogicalNote();
        put.initNote(5, 77, key(9), value(3), true, value(2), false);
        byte[] bytes = encode(put);
        // The first byte selects the note type, and the body is read from offset 1.
        BTreePutLogicalNote put2 = (BTreePutLogicalNote) NoteFactory.createNote(bytes[0], bytes, 1);
        assertEquals(5, put2.getTransactionNum());
        assertEquals(77, put2.getBTreeDbk());
        assertFalse(put2.noteStart());
        assertTrue(put2.hasOldValue());
        assertEquals(3, BitUtil.getLong(put2.getValue(), put2.valueOffset()));
        assertEquals(2, BitUtil.getLong(put2.getOldValue(), put2.oldValueOffset()));

        byte[] old = "0123456789".getBytes();
        for (byte[] undo : new byte[][] {old, null}) {
            ReplaceNote r = new ReplaceNote();
            // The undo slice is offset 2, length 5 of "0123456789", so "23456". A null undo array
            // must set m_noUndoData.
            r.initNote(Dbkey.createDbkey(3, (byte) 4), true, false, 11, 99, undo, 2, (short) 5, "xyz".getBytes(), 0, (short) 3);
            bytes = encode(r);
            ReplaceNote r2 = (ReplaceNote) NoteFactory.createNote(bytes[0], bytes, 1);
            assertEquals(3, r2.getPageNum());
            assertEquals(4, r2.getSlotNum());
            assertEquals(undo == null, r2.m_noUndoData);
            assertEquals(99, r2.getObjectOldLength());
            assertEquals(11, r2.m_classType);
            assertEquals("xyz", new String(r2.m_newValue, r2.m_newOffset, r2.m_newLength));
            if (undo != null) assertEquals("23456", new String(r2.m_oldValue, r2.m_oldOffset, r2.m_oldLength));
        }
    }
}
