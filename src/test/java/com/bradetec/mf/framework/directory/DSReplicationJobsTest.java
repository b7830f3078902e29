package com.bradetec.mf.framework.directory;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.framework.agent.ci.LaunchContainer;
import com.bradetec.mx.config.tools.admin.ConfigCommandLine;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The directory service's replication: the domain's directory service /c/ds (in
 * container c1) replicates to its backup /c/ds_b (in container c4) over a replication connection on
 * 127.0.0.1. The backup starts on an empty storage and copies the primary's; when the primary dies
 * the backup fails over to active. Both containers are made from the shipped boot files; the backup's
 * first cache comes from a copy of the seeded domain that its boot file names.
 */
class DSReplicationJobsTest
{
    @TempDir
    File dir;

    static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            return s.getLocalPort();
        }
    }

    /**
     * These builders write the seed file's XML. For example, string("K", "v") gives <Attribute
     * name="K" type="string"><![CDATA[v]]></Attribute>, while value puts the value in an XML
     * attribute instead.
     */
    static String attrSet(String name, String body)
    {
        return "<AttributeSet><AttributeName name=\"" + name + "\"/>" + body + "</AttributeSet>";
    }

    static String string(String name, String value)
    {
        return "<Attribute name=\"" + name + "\" type=\"string\"><![CDATA[" + value + "]]></Attribute>";
    }

    static String value(String name, String type, Object value)
    {
        return "<Attribute name=\"" + name + "\" type=\"" + type + "\" value=\"" + value + "\"/>";
    }

    static String element(String id, String type, String body)
    {
        // Every element is written with releaseVersion 105.
        return "<ConfigElement><ElementID name=\"" + id + "\" type=\"" + type + "\" releaseVersion=\"105\"/><AttributeSet>" + body
            + "</AttributeSet></ConfigElement>";
    }

    /**
     * Fails when the text is missing. A change in the shipped seed file then shows up here instead
     * of silently leaving the text as it was.
     */
    static String replace(String text, String from, String to)
    {
        assertTrue(text.contains(from), from);
        return text.replace(from, to);
    }

    /** The backup directory service's element, on the storage in the given directory. */
    static String backupDS(String hostDirectory)
    {
        // The backup names its primary /c/ds through PRIMARY_CONFIG_ELEMENT_REF. hostDirectory is
        // its storage directory, here "dom" or "seeddom".
        return element("/c/ds_b", "MF_BACKUP_DIRECTORY_SERVICE", string("CLASSNAME", DSComponent.class.getName())
            + string("DOMAIN_NAME", "Domain1") + attrSet("FILE_SYSTEM_STORAGE", "") + string("HOST_DIRECTORY", hostDirectory)
            + attrSet("CONFIG_ELEMENT_REFERENCES", value("PRIMARY_CONFIG_ELEMENT_REF", "reference", "/c/ds")));
    }

    /**
     * Runs a main class in a child JVM with this test's class path. The working directory is work
     * and all output goes to work/out.txt, which waitFor reads.
     */
    Process run(File work, String... args) throws Exception
    {
        String[] cmd = new String[args.length + 3];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        return new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).redirectOutput(new File(work, "out.txt")).start();
    }

    static void waitFor(File work, String text) throws Exception
    {
        File out = new File(work, "out.txt");
        // Waits at most 900 times 100 ms, about 90 s, for each expected line.
        for (int i = 0; i < 900; i++)
        {
            if (out.exists() && Files.readString(out.toPath()).contains(text))
                return;
            Thread.sleep(100);
        }
        fail("no \"" + text + "\" in " + Files.readString(out.toPath()));
    }

    @Test
    @Timeout(240)
    void theBackupCopiesThePrimaryAndFailsOverWhenItDies() throws Exception
    {
        int managementPort = freePort();   // no management broker: the containers keep retrying
        File primaryDir = new File(dir, "c1");
        File backupDir = new File(dir, "c4");
        new File(primaryDir, "dom").mkdirs();
        new File(backupDir, "dom").mkdirs();
        for (String name : new String[] { "ds.xml", "seed.xml" })
        {
            try (InputStream in = getClass().getResourceAsStream("/domain/" + name))
            {
                String text = new String(in.readAllBytes(), "UTF-8");
                if (name.equals("seed.xml"))
                {
                    // Moves the seed's management URL to the unused port.
                    text = replace(text, "tcp://127.0.0.1:2506", "tcp://127.0.0.1:" + managementPort);
                    // Drops the BROKER component, and with it the reference to /c/b1, from the
                    // seeded container.
                    text = replace(text, "<AttributeSet><AttributeName name=\"BROKER\"/><Attribute name=\"CONFIG_REF\" type=\"reference\" value=\"/c/b1\"/></AttributeSet>", "");
                    text = replace(text, "<Directory name=\"/c\"/>", "<Directory name=\"/c\"/><Directory name=\"/containers\"/>");
                    // the primary's replication connection and settings, its backup and the backup's container
                    String host = string("HOST_DIRECTORY", "dom") + "</AttributeSet></ConfigElement>";
                    // Only the first match gets the additions: HOST_DIRECTORY "dom" where it
                    // closes its element. Those additions are the reference to /c/repl and the
                    // intervals 2, 6 and 2. quote and quoteReplacement keep the XML literal in
                    // both pattern and replacement.
                    text = text.replaceFirst(java.util.regex.Pattern.quote(host), java.util.regex.Matcher.quoteReplacement(string("HOST_DIRECTORY", "dom")
                        + attrSet("CONFIG_ELEMENT_REFERENCES", value("REPLICATION_CONNECTIONS_ELEMENT_REF", "reference", "/c/repl"))
                        + attrSet("REPLICATION_PARAMETERS", value("PING_INTERVAL", "integer", 2)
                            + value("FAILURE_DETECTION_TIMEOUT", "integer", 6) + value("RETRY_INTERVAL", "integer", 2))
                        + "</AttributeSet></ConfigElement>"));
                    // Before </Domain> this adds /c/repl with two fresh ports for primary and
                    // backup, the backup service /c/ds_b on "dom", and container c4 that hosts it
                    // on the same management URL.
                    text = replace(text, "</Domain>", element("/c/repl", "MF_REPLICATION_CONNECTION", attrSet("REPLICATION_CONNECTIONS",
                            attrSet("local", string("PRIMARY_ADDR", "127.0.0.1") + value("PRIMARY_PORT", "integer", freePort())
                                + string("BACKUP_ADDR", "127.0.0.1") + value("BACKUP_PORT", "integer", freePort()))))
                        + backupDS("dom")
                        + element("/c/c4", "MF_CONTAINER", string("CLASSNAME", "com.bradetec.mf.framework.agent.Agent")
                            + string("DOMAIN_NAME", "Domain1") + string("CONTAINER_NAME", "c4") + string("ARCHIVE_SEARCH_PATH", "sonicfs:///Archives")
                            + value("HOSTS_DIRECTORY_SERVICE", "boolean", true) + attrSet("CACHE", "")
                            + attrSet("CONNECTION", string("ConnectionURLs", "tcp://127.0.0.1:" + managementPort))
                            + attrSet("COMPONENTS", attrSet("DIRECTORY SERVICE", value("CONFIG_REF", "reference", "/c/ds_b"))))
                        + "</Domain>");
                }
                Files.writeString(new File(primaryDir, name).toPath(), text);
            }
        }
        Files.writeString(new File(primaryDir, "container.ini").toPath(), "CONTAINER_PATH=/c/c1\nSystemProperty.bradetec.mf.ds.primary=true\n");
        Files.writeString(new File(primaryDir, "script.txt").toPath(), "direct-connect ds.xml\nseed-ds seed.xml\ndisconnect\nexit\n");
        // The command line tool seeds c1's storage "dom" from seed.xml. true means it exited
        // within 120 s.
        assertTrue(run(primaryDir, ConfigCommandLine.class.getName(), "-s", "script.txt").waitFor(120, TimeUnit.SECONDS));

        // the backup's boot file names a copy of the seeded domain (its first cache); its own
        // storage (dom) starts empty
        Path seeded = new File(primaryDir, "dom").toPath();
        Path copy = new File(backupDir, "seeddom").toPath();
        try (Stream<Path> files = Files.walk(seeded))
        {
            // Files.walk lists each directory before its contents, and Files.copy of a directory
            // creates it empty. So the first entry creates seeddom, and every directory exists
            // before its files are copied.
            for (Path file : (Iterable<Path>)files::iterator)
                Files.copy(file, copy.resolve(seeded.relativize(file)));
        }
        // The backup's boot file holds only its own element, pointing at seeddom as storage.
        Files.writeString(new File(backupDir, "ds.xml").toPath(), "<Domain name=\"Domain1\">" + backupDS("seeddom") + "</Domain>");
        Files.writeString(new File(backupDir, "container.ini").toPath(), "CONTAINER_PATH=/c/c4\nSystemProperty.bradetec.mf.ds.backup=true\n");

        Process primary = run(primaryDir, LaunchContainer.class.getName());
        Process backup = run(backupDir, LaunchContainer.class.getName());
        try
        {
            // The order matters: the primary is active, then the backup has copied its data and is
            // on standby, and only then is the primary killed.
            waitFor(primaryDir, "ID=DIRECTORY SERVICE (INFO) Transition to state: \"Active\"");
            waitFor(backupDir, "...completed copying data from PRIMARY");
            waitFor(backupDir, "ID=DIRECTORY SERVICE (INFO) Transition to state: \"Standby\"");
            // A forced kill skips the primary's shutdown, so the backup must detect the failure
            // itself.
            primary.destroyForcibly();
            waitFor(backupDir, "ID=DIRECTORY SERVICE (ERROR) Failover to state: \"Active\"");
        }
        finally
        {
            primary.destroyForcibly();
            // The backup gets a normal shutdown first, and is killed only if it has not exited
            // within 30 s.
            backup.destroy();
            if (!backup.waitFor(30, TimeUnit.SECONDS))
                backup.destroyForcibly();
        }
    }
}
