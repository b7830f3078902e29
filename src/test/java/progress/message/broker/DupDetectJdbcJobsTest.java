package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Duplicate detection of indexed transactions in a table of an external database through
 * JDBC, set with the broker's INDEXED_TXN_* keys: `InitBrokerDatabase create transactionTable` makes
 * the table, then a broker started with the same keys commits the same transaction id once.
 * <p>
 * The database is PostgreSQL on 127.0.0.1, given by DUPDETECT_JDBC_URL, DUPDETECT_JDBC_USER and
 * DUPDETECT_JDBC_PASSWORD (.ci/run starts one and sets them); without them the test is skipped.
 */
@Tag("broker")
class DupDetectJdbcJobsTest
{
    /** INDEXED_TXN_DB_PROPERTIES for PostgreSQL: its name, column types and SQLStates, ';'-separated. */
    static final String PG_PROPERTIES = "DB_NAME=PostgreSQL;93=timestamp;4=integer;12=varchar;"
        + "DB_TABLE_NOT_FOUND=42P01;DB_UNIQUE_CONSTRAINT_ERROR=23505;DB_DUPLICATE_KEY_ERROR=23505";

    @TempDir
    static File dir;

    static BrokerTestSupport broker = new BrokerTestSupport();
    static int port;
    static String table;

    @BeforeAll
    static void start() throws Exception
    {
        String url = System.getenv("DUPDETECT_JDBC_URL");
        // The assumption in @BeforeAll skips every test of the class, so no broker is started and
        // no table is made when the URL is unset.
        Assumptions.assumeTrue(url != null && !url.isEmpty(), "DUPDETECT_JDBC_URL not set: no database");
        Properties dd = new Properties();
        dd.setProperty("INDEXED_TXN_JDBC_DRIVER", "org.postgresql.Driver");
        dd.setProperty("INDEXED_TXN_DB_CONNECT", url);
        // When the URL is set, DUPDETECT_JDBC_USER and DUPDETECT_JDBC_PASSWORD must be set too,
        // because Properties is a Hashtable and rejects a null value.
        dd.setProperty("INDEXED_TXN_DB_USER", System.getenv("DUPDETECT_JDBC_USER"));
        dd.setProperty("INDEXED_TXN_DB_PASSWORD", System.getenv("DUPDETECT_JDBC_PASSWORD"));
        dd.setProperty("INDEXED_TXN_DB_PROPERTIES", PG_PROPERTIES);
        // a table of its own for each run
        table = "DD" + Long.toString(System.currentTimeMillis() % 100000000L, 36);
        dd.setProperty("INDEXED_TXN_TABLE_NAME", table);

        File ini = InitBrokerDatabaseTest.writeIni(dir);
        // the tool reads key=value lines as they are (no escapes)
        StringBuilder lines = new StringBuilder();
        // The key order of stringPropertyNames is unspecified, which is harmless because each line
        // stands alone.
        for (String key : dd.stringPropertyNames())
            lines.append(key).append('=').append(dd.getProperty(key)).append('\n');
        // The keys are appended after what writeIni wrote, so the tool reads both the base
        // settings and the INDEXED_TXN_* keys from one file.
        Files.writeString(ini.toPath(), lines, StandardOpenOption.APPEND);
        Object[] r = InitBrokerDatabaseTest.run(dir, InitBrokerDatabase.class.getName(),
            "create", "transactionTable", "-ini", ini.getPath());
        // r[0] is the tool's exit code and r[1] its output, which also serves as the failure
        // message.
        assertEquals(0, r[0], (String) r[1]);
        assertTrue(((String) r[1]).contains("Creating table " + table), (String) r[1]);

        port = BrokerTestSupport.freePort();
        Properties props = BrokerTestSupport.startProperties(dir, port);
        // The broker gets the same keys as the tool, so it uses the table the tool just created.
        props.putAll(dd);
        props.put("INDEXED_TXN", Boolean.TRUE);
        props.put("LICENSE_MANAGER", BrokerTestSupport.mockLicence());
        broker.initComponent(props);
        broker.component.start();
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }

    @Test
    @Timeout(60)
    void sameTransactionIdCommitsOnceInAJdbcTable() throws Exception
    {
        DupDetectJobsTest.sameIdCommitsOnce(port, "dd-jdbc-1");
        // the ids are rows of the broker's table in the external database
        try (Connection c = DriverManager.getConnection(System.getenv("DUPDETECT_JDBC_URL"),
                System.getenv("DUPDETECT_JDBC_USER"), System.getenv("DUPDETECT_JDBC_PASSWORD"));
             PreparedStatement ps = c.prepareStatement("select CommitId from " + BrokerTestSupport.BROKER_NAME
                + table + " order by CommitId");
             ResultSet rs = ps.executeQuery())
        {
            // Ordered by CommitId, "dd-jdbc-1" sorts before "dd-jdbc-1-2" because it is a prefix
            // of it.
            assertTrue(rs.next());
            assertEquals("dd-jdbc-1", rs.getString(1));
            assertTrue(rs.next());
            assertEquals("dd-jdbc-1-2", rs.getString(1));
            // There are exactly two rows, so the refused second commit of "dd-jdbc-1" added none.
            assertFalse(rs.next());
        }
    }
}
