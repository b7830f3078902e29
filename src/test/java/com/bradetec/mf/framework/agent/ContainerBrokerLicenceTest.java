package com.bradetec.mf.framework.agent;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.framework.agent.ci.LaunchContainer;
import com.bradetec.mx.config.tools.admin.ConfigCommandLine;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The container made from the shipped boot files hosts the directory service and
 * the broker component; the broker stops at the licence check with its own message, the container
 * runs on and stops on SIGTERM.
 */
class ContainerBrokerLicenceTest
{
    @TempDir
    File work;

    /**
     * Runs the class in a child JVM with this JVM's java and class path, in the temp directory,
     * with stderr merged into the out file.
     */
    private Process run(File out, String... args) throws Exception
    {
        String[] cmd = new String[args.length + 3];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        return new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).redirectOutput(out).start();
    }

    /**
     * Polls for up to 600 × 100 ms = 60 s and returns the whole log once the text appears.
     */
    private static String waitFor(File out, String text) throws Exception
    {
        for (int i = 0; i < 600; i++)
        {
            String log = out.exists() ? Files.readString(out.toPath()) : "";
            if (log.contains(text))
                return log;
            Thread.sleep(100);
        }
        fail("no \"" + text + "\" in " + Files.readString(out.toPath()));
        // fail throws, so this return is never reached.
        return null;
    }

    @Test
    void brokerComponentStopsAtTheLicenceCheck() throws Exception
    {
        int port;
        // Binding to port 0 and closing again gives a port where nothing listens.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }   // no management broker there
        for (String name : new String[] { "container.ini", "ds.xml", "seed.xml" })
        {
            try (InputStream in = getClass().getResourceAsStream("/domain/" + name))
            {
                // Points every boot file at that port instead of 2506.
                String text = new String(in.readAllBytes(), "UTF-8").replace("tcp://127.0.0.1:2506", "tcp://127.0.0.1:" + port);
                Files.writeString(new File(work, name).toPath(), text);
            }
        }
        new File(work, "dom").mkdir();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // An archive holding only a manifest is enough for import-files.
        new JarOutputStream(new FileOutputStream(new File(work, "MQ.car")), manifest).close();
        Files.writeString(new File(work, "script.txt").toPath(),
            "direct-connect ds.xml\nseed-ds seed.xml\nimport-files MQ.car /Archives\ndisconnect\nexit\n");
        File shell = new File(work, "shell.txt");
        Process config = run(shell, ConfigCommandLine.class.getName(), "-s", "script.txt");
        // The shell is given up to 120 s to finish the script.
        assertTrue(config.waitFor(120, TimeUnit.SECONDS));
        assertTrue(Files.readString(shell.toPath()).contains("Files import complete"), Files.readString(shell.toPath()));

        File out = new File(work, "out.txt");
        Process container = run(out, LaunchContainer.class.getName());
        try
        {
            String log = waitFor(out, "...startup complete");
            assertTrue(log.contains("ID=BROKER (SEVERE) The control number \"0\" is not valid for this broker; the broker is not started."), log);
            assertTrue(log.contains("Loaded ID=DIRECTORY SERVICE") && log.contains("Loaded ID=BROKER"), log);
            assertTrue(container.isAlive());

            // destroy asks for normal termination, which the container handles as a shutdown and
            // exits with 0.
            container.destroy();   // SIGTERM: the container's shutdown
            assertTrue(container.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, container.exitValue());
            log = Files.readString(out.toPath());
            assertTrue(log.contains("Unloaded ID=BROKER") && log.contains("Exiting..."), log);
        }
        finally
        {
            // Makes sure no child JVM outlives a failed assertion; it has no effect once the
            // process has exited.
            container.destroyForcibly();
        }
    }
}
