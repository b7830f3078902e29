package progress.message.dbsc.pse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.TestPerson;
import com.zenvenix.Transaction;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBCompactTest {
    @TempDir File dir;

    static String makeStore(File store) {
        store.mkdirs();
        String path = new File(store, "x.odb").getPath();
        // The session must be joined before the store is created. The transaction commits before
        // close, and the session ends last.
        Session s = Session.create(null, null);
        s.join();
        Database db = Database.create(path, Database.allRead | Database.allWrite);
        Transaction t = Transaction.begin(ObjectStore.UPDATE);
        db.createRoot("p", new TestPerson("ann", 40));
        t.commit();
        db.close();
        s.terminate();
        return path;
    }

    static String rootName(String path) {
        Session s = Session.create(null, null);
        s.join();
        Database db = Database.open(path, ObjectStore.OPEN_READONLY);
        Transaction t = Transaction.begin(ObjectStore.READONLY);
        String name = ((TestPerson) db.getRoot("p")).getName();
        t.commit();
        db.close();
        s.terminate();
        return name;
    }

    /** A compaction cut off after the original was deleted is finished from the _link file. */
    @Test
    void restoresFromTheLinkOfAnInterruptedCompaction() throws Exception {
        String path = makeStore(new File(dir, "store"));
        File work = new File(dir, "work");
        work.mkdir();
        File copy = new File(work, "x.odb");
        // Recreates an interrupted compaction: the original is moved into the work directory, and
        // the _link file beside its old path names the copy.
        assertTrue(new File(path).renameTo(copy));
        File link = new File(path + "_link");
        Files.writeString(link.toPath(), copy.getAbsolutePath());

        // The listener ignores all messages. Given a link, compact restores the store from the
        // copy instead of compacting.
        new DBCompact(work.getPath(), (type, msg) -> { }).compact(path, "x.odb");

        // A finished restore consumes both the link and the copy.
        assertFalse(link.exists());
        assertFalse(copy.exists());
        assertEquals("ann", rootName(path));
    }

    /** `DBCompact x.odb` rewrites the store in place; its roots are still there. */
    @Test
    void compactsAStoreFile() throws Exception {
        String path = makeStore(new File(dir, "store"));

        // Runs the main in its own JVM with dir as the working directory.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), DBCompact.class.getName(), path)
                .directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        // Success shows as exit code 0 plus a "result:" line in the output.
        assertTrue(out.contains("result:"), out);

        assertEquals("ann", rootName(path));
    }
}
