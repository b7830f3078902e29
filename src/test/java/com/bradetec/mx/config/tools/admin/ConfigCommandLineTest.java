package com.bradetec.mx.config.tools.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ConfigAdmin shell run from its main on a script: it refuses work before a connection, and
 * direct-connect checks the directory service configuration file it is given. (Its work on a
 * directory service waits for the offline directory service.)
 */
class ConfigCommandLineTest
{
    @Test
    void scriptRunsCommandsAndReportsErrors(@TempDir Path dir) throws Exception
    {
        Path script = dir.resolve("script.txt");
        String dsXml = dir.resolve("nowhere/ds.xml").toString();
        Files.write(script, ("help\nlist /\ndirect-connect " + dsXml + "\nexit\n").getBytes(StandardCharsets.UTF_8));
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), ConfigCommandLine.class.getName(), "-s", script.toString());
        pb.redirectErrorStream(true);
        pb.redirectInput(ProcessBuilder.Redirect.from(new File(script.toString())));
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains("import-bean"), out);
        assertTrue(out.contains("Error: Not connected to a domain."), out);
        assertTrue(out.contains("Error: The directory service configuration " + dsXml + " does not exist"), out);
        assertTrue(out.contains("Shutting down..."), out);
    }
}
