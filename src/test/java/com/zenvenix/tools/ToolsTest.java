package com.zenvenix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.TestPerson;
import com.zenvenix.Transaction;
import com.zenvenix.tools.dbdump.DBCopy;
import java.io.File;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolsTest {
    @TempDir File dir;
    String path;

    @BeforeEach
    void makeDatabase() {
        // Terminated at the end so the tools, in other JVMs, open the file with no session here
        // holding it.
        Session s = Session.create(null, null);
        s.join();
        path = new File(dir, "t.odb").getPath();
        Database db = Database.create(path, Database.allRead | Database.allWrite);
        Transaction t = Transaction.begin(ObjectStore.UPDATE);
        db.createRoot("p", new TestPerson("ann", 40));
        t.commit();
        db.close();
        s.terminate();
    }

    /** Runs a tool's main in a JVM of its own (the tools end with System.exit). */
    static String[] run(String... args) throws Exception {
        // java, -cp and the class path take the first three slots; the tool's arguments follow.
        String[] cmd = new String[args.length + 3];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe cannot stall the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    /** ShowDB prints the roots, each object once, and, with a query, the matching objects. */
    @Test
    void showDB() throws Exception {
        // The query is written as class name, "::", expression.
        String[] r = run(ShowDB.class.getName(), "-showObjs", "-query", TestPerson.class.getName() + "::age > 30", path);
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("Name: p") && r[1].contains(TestPerson.class.getName()), r[1]);
        // Split with limit -1 keeps empty trailing parts, so parts minus one counts the lines with
        // 1 and 17 before the class name; exactly one means the object is printed once.
        assertEquals(1, r[1].split("\n\\s+1\\s+17\\s+" + TestPerson.class.getName(), -1).length - 1, r[1]);
    }

    /** CheckDB finds nothing wrong in a sound database. */
    @Test
    void checkDB() throws Exception {
        String[] r = run(CheckDB.class.getName(), path);
        assertEquals("0", r[0], r[1]);
    }

    /** GCDB deletes what no root reaches any more, and nothing else. */
    @Test
    void gcDB() throws Exception {
        Session s = Session.create(null, null);
        s.join();
        Database db = Database.open(path, ObjectStore.OPEN_UPDATE);
        Transaction t = Transaction.begin(ObjectStore.UPDATE);
        // The tmp root is created and destroyed in separate commits, leaving one unreachable
        // object for GCDB.
        db.createRoot("tmp", new TestPerson("tom", 1));
        t.commit();
        t = Transaction.begin(ObjectStore.UPDATE);
        db.destroyRoot("tmp");
        t.commit();
        db.close();
        // The session ends before GCDB opens the same file from another JVM.
        s.terminate();
        String[] r = run(GCDB.class.getName(), path);
        assertTrue(r[1].contains("Reclaimed 1 unreachable objects."), r[1]);
        // The object under root p must survive the collection.
        assertEquals("ann", rootName(path));
    }

    static String rootName(String db) {
        Session s = Session.create(null, null);
        s.join();
        Database d = Database.open(db, ObjectStore.OPEN_READONLY);
        Transaction t = Transaction.begin(ObjectStore.READONLY);
        String name = ((TestPerson) d.getRoot("p")).getName();
        t.commit();
        d.close();
        s.terminate();
        return name;
    }

    /** DBCopy makes a copy holding the same roots. */
    @Test
    void dbCopy() {
        String copy = new File(dir, "copy.odb").getPath();
        DBCopy c = new DBCopy(path, copy, dir.getPath());
        c.init();
        assertEquals(1, c.copy());
        assertEquals("ann", rootName(copy));
        // a copy onto an existing database is refused, and its cleanup leaves that database alone
        DBCopy onto = new DBCopy(copy, path, dir.getPath());
        // path already exists, so init refuses; cleanup afterwards must not remove path.
        assertThrows(ObjectStoreException.class, onto::init);
        onto.cleanup();
        assertEquals("ann", rootName(path));
    }
}
