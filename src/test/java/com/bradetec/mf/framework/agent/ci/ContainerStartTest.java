package com.bradetec.mf.framework.agent.ci;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A container hosting the directory service starts, logs its components, refuses a second start, stops on request. */
class ContainerStartTest
{
    @TempDir
    File work;

    /**
     * Runs LaunchContainer in a separate JVM whose working directory is work, where it finds
     * container.ini and ds.xml. Output and errors both go to out.
     */
    private Process launch(File out) throws Exception
    {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
            LaunchContainer.class.getName()).directory(work).redirectErrorStream(true).redirectOutput(out).start();
    }

    /**
     * Polls at most 600 times 100 ms, about a minute. On timeout it fails with the log so far; the
     * return after fail is never reached.
     */
    private static String waitFor(File out, String text) throws Exception
    {
        for (int i = 0; i < 600; i++)
        {
            // The child may not have created the file yet.
            String log = out.exists() ? Files.readString(out.toPath()) : "";
            if (log.contains(text))
                return log;
            Thread.sleep(100);
        }
        fail("no \"" + text + "\" in " + Files.readString(out.toPath()));
        return null;
    }

    @Test
    void containerHostingTheDirectoryService() throws Exception
    {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }   // no management broker there
        // The container's configuration is written straight into a Dom1 PSE store under work,
        // before any container runs.
        Hashtable env = new Hashtable();
        env.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");
        env.put("HOST_DIRECTORY_ATTRIBUTE", work.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Dom1");
        ds.createDirectory("/c");
        ds.createDirectory("/mx");
        ds.createDirectory("/mx/hierarchicalTypes");
        IDirElement d = ElementFactory.createElement("/c/ds", "MF_DIRECTORY_SERVICE", "1.0");
        d.getAttributes().setStringAttribute("CLASSNAME", "com.bradetec.mf.framework.directory.DSComponent");
        d.getAttributes().setStringAttribute("DOMAIN_NAME", "Dom1");
        d.getAttributes().setStringAttribute("HOST_DIRECTORY", work.getPath());
        d.getAttributes().createAttributeSet("FILE_SYSTEM_STORAGE");
        ds.setElement(d.doneUpdate(), null);
        IDirElement c = ElementFactory.createElement("/c/c1", "MF_CONTAINER", "1.0");
        IAttributeSet a = c.getAttributes();
        a.setStringAttribute("CLASSNAME", "com.bradetec.mf.framework.agent.Agent");
        a.setStringAttribute("DOMAIN_NAME", "Dom1");
        a.setStringAttribute("CONTAINER_NAME", "c1");
        a.setStringAttribute("ARCHIVE_SEARCH_PATH", "sonicfs:///Archives");
        // The container hosts the domain's directory service itself, through its DIRECTORY SERVICE
        // component that refers to /c/ds.
        a.setBooleanAttribute("HOSTS_DIRECTORY_SERVICE", Boolean.TRUE);
        a.createAttributeSet("CACHE");
        a.createAttributeSet("CONNECTION").setStringAttribute("ConnectionURLs", "tcp://127.0.0.1:" + port);
        a.createAttributeSet("COMPONENTS").createAttributeSet("DIRECTORY SERVICE").setReferenceAttribute("CONFIG_REF", new Reference("/c/ds"));
        ds.setElement(c.doneUpdate(), null);
        // The boot file exported for /c/ds is what the child reads as ds.xml. ds is closed first,
        // because the child opens the same storage.
        Files.writeString(new File(work, "ds.xml").toPath(), ds.exportDSBootFileString("/c/ds"));
        ds.close();
        // The ini names only the container's path.
        Files.writeString(new File(work, "container.ini").toPath(), "CONTAINER_PATH=/c/c1\n");

        File out1 = new File(work, "out1.txt"), out2 = new File(work, "out2.txt");
        Process first = launch(out1);
        try
        {
            String log = waitFor(out1, "...startup complete");
            assertTrue(log.contains("Loaded ID=AGENT") && log.contains("Loaded ID=DIRECTORY SERVICE"), log);

            // A second launch from the same directory must exit with a non-zero code while the
            // first one is still running.
            Process second = launch(out2);
            assertTrue(second.waitFor(60, TimeUnit.SECONDS));
            assertNotEquals(0, second.exitValue());
            assertTrue(Files.readString(out2.toPath()).contains("Container is already running in"));

            first.destroy();   // SIGTERM: the container's shutdown
            assertTrue(first.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, first.exitValue());
            log = Files.readString(out1.toPath());
            assertTrue(log.contains("Unloaded ID=DIRECTORY SERVICE") && log.contains("Exiting..."), log);
        }
        finally
        {
            // This does nothing after a normal exit; otherwise it kills the child left by a failed
            // assertion.
            first.destroyForcibly();
        }
    }
}
