package progress.message.dbsc.pse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvenix.Database;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * `DbSchemaCheck -dbDir D` reports the store that `InitBrokerDatabase create` made consistent,
 * and reports a store that lost a root. Both tools run in their own JVM (their mains exit, and
 * InitBrokerDatabase loads the broker's static Config).
 */
class DbSchemaCheckTest
{
    @TempDir
    File dir;

    Object[] run(String mainClass, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor comes after all output is read, so a child that fills the pipe buffer cannot
        // block forever.
        return new Object[] { Integer.valueOf(p.waitFor()), out };
    }

    @Test
    void checksTheStoreMadeByInitBrokerDatabase() throws Exception
    {
        // Paths in the ini are relative and resolve against dir, the tools' working directory.
        Files.writeString(new File(dir, "db.ini").toPath(), "MQSTORE_DB_CONNECT=store\nBROKER_NAME=TestBroker\nLOG_PATH=log\n");
        Object[] init = run("progress.message.broker.InitBrokerDatabase", "create", "-ini", "db.ini");
        assertEquals(0, init[0], (String) init[1]);

        Object[] all = run(DbSchemaCheck.class.getName(), "-dbDir", "store");
        String out = (String) all[1];
        assertEquals(0, all[0], out);
        // A freshly created store holds no clients, undelivered messages or messages.
        assertTrue(out.contains("clients= 0 undelivered= 0 messages= 0") && out.contains("pubsub Schema Check: consistent"), out);

        Object[] gr = run(DbSchemaCheck.class.getName(), "-dbDir", "store", "-checkgr", "-checkpubsub");
        out = (String) gr[1];
        assertTrue(out.contains("pubsub Schema Check: consistent") && out.contains("gr Schema Check: consistent"), out);

        // The RBRegistry root is removed directly from the gr store, so the next check must find
        // exactly one error.
        Session s = Session.create(null, null);
        s.join();
        Database db = Database.open(new File(dir, "store/gr/gr.odb").getPath(), ObjectStore.OPEN_UPDATE);
        Transaction t = Transaction.begin(ObjectStore.UPDATE);
        db.destroyRoot("RBRegistry");
        t.commit();
        db.close();
        s.terminate();
        out = (String) run(DbSchemaCheck.class.getName(), "-dbDir", "store", "-checkgr")[1];
        assertTrue(out.contains("ERROR: root RBRegistry not found") && out.contains("gr Schema Check: 1 errors"), out);

        // A store directory that does not exist ends with exit code 1.
        assertEquals(1, run(DbSchemaCheck.class.getName(), "-dbDir", "nostore")[0]);
    }
}
