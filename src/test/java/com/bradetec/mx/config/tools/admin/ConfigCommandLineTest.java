package com.bradetec.mx.config.tools.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mx.config.DsXml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ConfigAdmin shell run from its main on a script: it refuses work before a connection and a
 * missing ds.xml, then connects to a directory service through its ds.xml, seeds it (folders and
 * an acceptors element, which list and export then show), imports the
 * MQ types, a queues and a broker bean, lists and exports them, dumps the directory, and reports
 * a missing argument.
 */
class ConfigCommandLineTest
{
    @Test
    void scriptOnDirectoryServiceFromDsXml(@TempDir Path dir) throws Exception
    {
        String dsXml = DsXml.make(dir.toFile());
        Path seed = Files.writeString(dir.resolve("seed.xml"), "<Domain name=\"Dom1\"><Directory name=\"/Brokers\"/><Directory name=\"/Brokers/b1\"/>"
            + "<ConfigElement><ElementID name=\"/Brokers/b1/Acceptors\" type=\"MQ_ACCEPTORS\" releaseVersion=\"105\"/><AttributeSet/></ConfigElement></Domain>");
        Path queues = Files.writeString(dir.resolve("q.xml"), "<MQ_QUEUES name=\"/Brokers/b1/Queues\" version=\"105\"><QUEUES>"
            + "<queue name=\"orders\"><QUEUE_NAME>orders</QUEUE_NAME><QUEUE_MAX_SIZE>500</QUEUE_MAX_SIZE></queue></QUEUES></MQ_QUEUES>");
        Path broker = Files.writeString(dir.resolve("b.xml"), "<MQ_BROKER name=\"/Brokers/b1/Broker\" version=\"105\"><BROKER_NAME>b1</BROKER_NAME>"
            + "<CONFIG_ELEMENT_REFERENCES><QUEUE_CONFIG_ELEMENT_REF>/Brokers/b1/Queues</QUEUE_CONFIG_ELEMENT_REF></CONFIG_ELEMENT_REFERENCES></MQ_BROKER>");
        // This directory is never created, so connecting through it must fail.
        String nowhere = dir.resolve("nowhere/ds.xml").toString();
        // "list /" before any connect gives the not-connected error. The bare "import-bean" gives
        // the missing-filename error. The trailing "" ends the script with a newline.
        Path script = Files.writeString(dir.resolve("script.txt"), String.join("\n", "list /", "direct-connect " + nowhere,
            "direct-connect " + dsXml, "seed-ds " + seed, "import-type " + new File(getClass().getResource("/schema/mq/mq.xsd").toURI()) + " urn:mq:config",
            "import-bean " + queues, "import-bean " + broker, "list /Brokers/b1", "export-beans /Brokers " + dir.resolve("out"),
            "dump-ds / " + dir.resolve("dump.xml"),
            "import-bean", "disconnect", "exit", ""));
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), ConfigCommandLine.class.getName(), "-s", script.toString());
        pb.redirectErrorStream(true);
        // The script is also fed as standard input, so the shell never waits on a terminal.
        pb.redirectInput(script.toFile());
        Process p = pb.start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains("Error: Not connected to a domain."), out);
        assertTrue(out.contains("Error: The directory service configuration " + nowhere + " does not exist"), out);
        // The seeded Acceptors element is listed together with the two imported beans, in name
        // order.
        assertTrue(out.contains("Listing for path /Brokers/b1 ...\n    /Brokers/b1/Acceptors\n    /Brokers/b1/Broker\n    /Brokers/b1/Queues"), out);
        assertTrue(out.contains("Error: Filename is not specified"), out);
        assertTrue(Files.readString(dir.resolve("out/Brokers/b1/Queues.xml")).contains("<QUEUE_MAX_SIZE>500</QUEUE_MAX_SIZE>"));
        assertTrue(Files.readString(dir.resolve("out/Brokers/b1/Broker.xml")).contains("<BROKER_NAME>b1</BROKER_NAME>"));
        // Acceptors was only seeded, yet export writes it too.
        assertTrue(Files.exists(dir.resolve("out/Brokers/b1/Acceptors.xml")));
        assertTrue(Files.readString(dir.resolve("dump.xml")).contains("<Directory name=\"/Brokers/b1\""));
    }
}
