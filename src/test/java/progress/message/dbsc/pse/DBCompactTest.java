package progress.message.dbsc.pse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.TestPerson;
import com.zenvenix.Transaction;
import java.io.File;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBCompactTest {
    @TempDir File dir;

    /** Job 3: `DBCompact x.odb` rewrites the store in place; its roots are still there. */
    @Test
    void compactsAStoreFile() throws Exception {
        File store = new File(dir, "store");
        store.mkdir();
        String path = new File(store, "x.odb").getPath();
        Session s = Session.create(null, null);
        s.join();
        Database db = Database.create(path, Database.allRead | Database.allWrite);
        Transaction t = Transaction.begin(ObjectStore.UPDATE);
        db.createRoot("p", new TestPerson("ann", 40));
        db.createRoot("tmp", new TestPerson("tom", 1));
        t.commit();
        t = Transaction.begin(ObjectStore.UPDATE);
        db.destroyRoot("tmp");
        t.commit();
        db.close();
        s.terminate();

        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), DBCompact.class.getName(), path)
                .directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("result:"), out);

        s = Session.create(null, null);
        s.join();
        db = Database.open(path, ObjectStore.OPEN_READONLY);
        t = Transaction.begin(ObjectStore.READONLY);
        assertEquals("ann", ((TestPerson) db.getRoot("p")).getName());
        t.commit();
        db.close();
        s.terminate();
    }
}
