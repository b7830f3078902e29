/*
 * A command-line test driver that creates or displays replicated storage content through IStorage,
 * with helpers for update and page-churn tests. The first argument names the database and the
 * second chooses a mode: "create" runs createObjects and any other value runs the display path.
 * createObjects allocates a root object, then NUM_OBJECTS data objects of OBJ_SIZE bytes whose
 * first four bytes hold their index, and stores every data object's 8-byte id in the root.
 * lookupObjects and updateObjects later read the root back as id 1 and walk those ids in the same
 * order. createDeleteLoop allocates and deletes objects repeatedly so that storage pages are
 * created and freed.
 */
package com.bradetec.mtstorage.replication;

import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.impl.Storage;
import com.bradetec.mtstorage.replication.util.BitUtil;

import java.io.IOException;
import java.util.HashMap;

public class TestCreateStorage {

    /**
     * Set from args[0] in main before either mode runs; both paths open the database under this
     * name.
     */
    private static String DB_NAME;

    private static int NUM_OBJECTS = 200;

    private static int OBJ_SIZE = 120000;

    public static void main(String[] args) throws Exception {

        // Expect 2 arg
        // db name; "create" or "display"
        DB_NAME = args[0];

        // Any second argument other than "create" selects display. Fewer than two arguments throws
        // ArrayIndexOutOfBoundsException before anything opens.
        if (args[1].equals("create")) {
            createObjects();
        } else {
            displayObjects();
        }
    }

    /*
     * Multiplies the value of every object by 10, sleeping between updates.
     */
    static void updateObjects(IStorage dbstore, int sleepSeconds)
            throws Exception {
        // The root holds one 8-byte id per object, so 200 objects need 1600 bytes.
        byte objids[] = new byte[NUM_OBJECTS * 8];
        Long tx = null;
        // A fixed id that relies on createObjects allocating the root before any data object.
        // createObjects prints the id the root actually received.
        long rootid = 1; // object keeps track of all the objects created
        tx = dbstore.begin();

        // The id list is read in a short transaction of its own, so each object update below
        // commits separately rather than in one long transaction.
        dbstore.get(tx, rootid, objids, 0);
        dbstore.commit(tx);

        int index = 0;
        for (int i = 0; i < NUM_OBJECTS; i++) {
            if (sleepSeconds > 0) {
                Thread.sleep(sleepSeconds * 1000);
            }
            tx = dbstore.begin();
            long oid = BitUtil.getLong(objids, index);
            byte data[] = new byte[OBJ_SIZE];

            dbstore.get(tx, oid, data, 0);
            int val = BitUtil.getInt(data, 0);
            // For example, an object created with value 3 becomes 30 and then 300 on the next run.
            // Repeated runs wrap silently once the product passes the int range.
            int newval = val * 10;
            BitUtil.putInt(data, 0, newval);
            dbstore.update(tx, oid, data, 0, data.length);
            dbstore.commit(tx);
            System.out.println("Update " + oid + " to " + newval);
            // Each id occupies 8 bytes, so the i-th id starts at offset 8*i.
            index += 8;
        }

    }

    /*
     * Displays the objects stored in the local database.
     */
    private static void displayObjects() throws IOException {

        IStorage f = new Storage();
        f.open(DB_NAME, false, new HashMap());

        lookupObjects(f);
        f.close();

    }

    /*
     * Displays the objects held by the given storage.
     */
    static void displayObjects(IStorage cache) throws IOException {
        lookupObjects(cache);
    }

    private static void lookupObjects(IStorage f) throws IOException {
        Long tx = f.begin();
        byte objids[] = new byte[NUM_OBJECTS * 8];
        // The same root id that updateObjects reads. The whole scan runs inside this one
        // transaction, which is committed after the loop.
        f.get(tx, 1l, objids, 0);
        int index = 0;
        for (int i = 0; i < NUM_OBJECTS; i++) {
            long oid = BitUtil.getLong(objids, index);
            byte data[] = new byte[OBJ_SIZE];

            f.get(tx, oid, data, 0);
            int val = BitUtil.getInt(data, 0);
            System.out.println("Found object id " + oid + " value " + val);
            index += 8;
        }
        f.commit(tx);
    }

    /* load dummy data and trigger multiple page creation/deletion */
    static void createDeleteLoop(IStorage dbstore) throws IOException {
        // The loop count is close to the int maximum, so the loop in effect runs until the process
        // is stopped.
        int nobjs = 2000000000;
        for (int i = 0; i < nobjs; i++) {
            Long tx = dbstore.begin();
            byte data[] = new byte[OBJ_SIZE];
            // The object is written in one transaction and deleted in a second one, so each
            // allocation is committed before its space is freed.
            long oid = dbstore.allocate(tx, 0, (byte) 102, data.length);
            dbstore.update(tx, oid, data, 0, data.length);
            dbstore.commit(tx);
            Long tx2 = dbstore.begin();
            dbstore.delete(tx2, oid);
            dbstore.commit(tx2);
            // This pauses 100 ms on iterations 0, 10, 20 and so on.
            if (i % 10 == 0) {
                try {
                    System.out.println("Sleeping for 100 millis at iteration "
                            + i);
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private static void createObjects() throws IOException {
        IStorage f = new Storage();
        f.open(DB_NAME, true, new HashMap());

        Long tx = f.begin();
        // The root is allocated before any data object, and the display and update paths read it
        // back as id 1. Its size is fixed at NUM_OBJECTS*8 bytes.
        byte objids[] = new byte[NUM_OBJECTS * 8];

        // The first objectid will a special object that keeps track of all the
        // other objects
        long rootid = f.allocate(tx, 0, (byte) 102, objids.length);
        System.out.println("Create root " + rootid);

        int index = 0;
        for (int i = 0; i < NUM_OBJECTS; i++) {
            byte data[] = new byte[OBJ_SIZE];

            long oid = f.allocate(tx, 0, (byte) 102, data.length);
            System.out.println("Create object " + i + " id " + oid);
            // Only the first four bytes carry the index i; the rest of the OBJ_SIZE buffer stays
            // zero.
            BitUtil.putInt(data, 0, i);
            f.update(tx, oid, data, 0, data.length);

            // The id is written at byte offset 8*i, which is the layout lookupObjects and
            // updateObjects read back.
            BitUtil.putLong(objids, index, oid);
            index += 8;
        }

        // The root can only be written after every id is known. All allocations and writes commit
        // together in the single transaction below.
        f.update(tx, rootid, objids, 0, objids.length);

        f.commit(tx);
        f.close();
    }

}
