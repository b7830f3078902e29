package progress.message.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * `InitBrokerDatabase create|delete -ini db.ini` makes and removes the broker's embedded store
 * and its recovery log; a second create and an unknown action fail. The tool runs in its own JVM: its main exits, and it loads the broker's
 * static Config.
 */
class InitBrokerDatabaseTest
{
    /**
     * create makes store/<area>/<area>.odb for each area; delete removes each area's directory.
     */
    static final String[] AREAS = { "reg", "gr", "pubsub", "ptp", "dd" };

    @TempDir
    File dir;

    /** A db.ini for a broker with its store in dir/store and its recovery log in dir/log. */
    static File writeIni(File dir) throws Exception
    {
        File ini = new File(dir, "db.ini");
        Files.writeString(ini.toPath(), "DATABASE_STORE_TYPE=Embedded\n"
                + "MQSTORE_DB_CONNECT=" + new File(dir, "store").getPath() + "\n"
                + "BROKER_NAME=TestBroker\n"
                + "LOG_PATH=" + new File(dir, "log").getPath() + "\n");
        return ini;
    }

    /** Runs mainClass with args in a new JVM in dir; returns its exit code and output. */
    static Object[] run(File dir, String mainClass, String... args) throws Exception
    {
        // The child uses the test's own java and class path, so it loads the same broker classes.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        // Running in dir lets later runs pass the relative "db.ini"; output is read to the end
        // before waitFor, so a full pipe cannot stall the child.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code is boxed, so assertEquals(0, r[0]) compares two Integers.
        return new Object[] { Integer.valueOf(p.waitFor()), out };
    }

    static String create(File dir) throws Exception
    {
        Object[] r = run(dir, InitBrokerDatabase.class.getName(), "create", "-ini", writeIni(dir).getPath());
        assertEquals(0, r[0], (String) r[1]);
        return (String) r[1];
    }

    @Test
    void createsReportsAnExistingStoreAndDeletes() throws Exception
    {
        String out = create(dir);
        assertTrue(out.contains("Creating table DupDetect"), out);
        assertTrue(out.contains("The recovery log files are created."), out);
        for (String area : AREAS)
            assertTrue(new File(dir, "store/" + area + "/" + area + ".odb").exists(), area);
        File log1 = new File(dir, "log/recoverylog1.bin");
        File log2 = new File(dir, "log/recoverylog2.bin");
        assertTrue(log1.isFile() && log2.isFile());

        // The store made above still exists, so this create must exit with 1.
        Object[] again = run(dir, InitBrokerDatabase.class.getName(), "create", "-ini", "db.ini");
        assertEquals(1, again[0], (String) again[1]);
        assertTrue(((String) again[1]).contains("The database of broker TestBroker already exists."), (String) again[1]);

        Object[] del = run(dir, InitBrokerDatabase.class.getName(), "delete", "-ini", "db.ini");
        assertEquals(0, del[0], (String) del[1]);
        for (String area : AREAS)
            assertFalse(new File(dir, "store/" + area).exists(), area);
        assertFalse(log1.exists() || log2.exists());

        // "frob" is no known action; the tool must reject it with exit code 1.
        Object[] bad = run(dir, InitBrokerDatabase.class.getName(), "frob", "-ini", "db.ini");
        assertEquals(1, bad[0], (String) bad[1]);
        assertTrue(((String) bad[1]).contains("Invalid argument: frob"), (String) bad[1]);
    }
}
