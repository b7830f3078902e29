package com.bradetec.mf.framework.agent;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.runtime.IRemoteExecResult;
import com.bradetec.mf.framework.directory.LocalDirectoryServiceProxy;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host manager launches a container set up on this host, runs a command, downloads a file and removes the container. */
class HostManagerTest
{
    @TempDir
    File home;

    private static String resource(String name) throws Exception
    {
        return new String(HostManagerTest.class.getResourceAsStream(name).readAllBytes());
    }

    @Test
    void launchExecDownloadAndRemove() throws Exception
    {
        // The host manager finds containers under this directory, which is where setupContainer
        // places Domain1.c1.
        System.setProperty("bradetec.mf.containers_directory", new File(home, "Containers").getPath());
        Path templates = new File(home, "Launcher/8.5/container_templates").toPath();
        Files.createDirectories(templates);
        for (File f : new File(HostManagerTest.class.getResource("/Launcher/8.5/container_templates").toURI()).listFiles())
            Files.copy(f.toPath(), templates.resolve(f.getName()));
        Properties props = new Properties();
        props.setProperty("DOMAIN_NAME", "Domain1");
        props.setProperty("CONTAINER_PATH", "/c/c1");
        // The launched container runs with this test's class path.
        props.setProperty("CONTAINER_CLASSPATH", System.getProperty("java.class.path"));
        File work = ContainerSetup.setupContainer(new File(home, "Launcher/8.5").getPath(), props, null);
        // the domain's directory service, hosted by the container, from the shipped boot files
        String dsXml = resource("/domain/ds.xml");
        Files.writeString(new File(work, "ds.xml").toPath(), dsXml);
        new File(work, "dom").mkdir();
        // The boot file's "[dom]" is replaced by the absolute storage directory, still in square
        // brackets.
        LocalDirectoryServiceProxy ds = new LocalDirectoryServiceProxy(dsXml.replace("[dom]", "[" + new File(work, "dom") + "]"));
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }   // no management broker there
        // The seed's management URL on port 2506 is moved to the unused port, so no broker on 2506
        // is reached.
        ds.importFromXML(resource("/domain/seed.xml").replace("127.0.0.1:2506", "127.0.0.1:" + port));
        ds.close();

        ContainerImpl container = mock(ContainerImpl.class);
        ContainerDS containerDS = mock(ContainerDS.class);
        when(container.getDS()).thenReturn(containerDS);
        HostManager hm = new HostManager("Domain1", "Domain1.c1", container);
        // c2 was never set up on this host, so launching it fails.
        assertFalse(hm.launchContainer("c2", Boolean.FALSE).isSuccessful());
        assertTrue(hm.launchContainer("c1", Boolean.FALSE).isSuccessful());
        File out = new File(work, "c1.out");
        long pid = 0;
        try
        {
            // Polls at most 600 times 100 ms, about a minute, for the startup line.
            for (int i = 0; i < 600 && !(out.exists() && Files.readString(out.toPath()).contains("...startup complete")); i++)
                Thread.sleep(100);
            String log = Files.readString(out.toPath());
            Matcher m = Pattern.compile("Java Process ID: (\\d+)@").matcher(log);
            assertTrue(m.find() && log.contains("...startup complete"), log);
            // The PID is kept so the finally block can kill the container if any assertion fails.
            pid = Long.parseLong(m.group(1));

            // Exit code 0 only shows that kill itself ran. Whether the container has stopped is
            // checked later by removeContainer.
            IRemoteExecResult kill = hm.remoteExec(new String[] { "kill", String.valueOf(pid) }, null, work.getPath(), null);
            assertTrue(kill.isSuccessful());
            assertEquals(0, kill.getExitCode());

            IBlob blob = mock(IBlob.class), end = mock(IBlob.class);
            when(blob.getBlobBytes()).thenReturn("file bytes".getBytes());
            // The download reads the blob by offset. "file bytes" is 10 bytes, so the next read is
            // at offset 10, where the second mock returns null bytes.
            when(containerDS.getFSBlob("/files/a.txt", false, 0)).thenReturn(blob);
            when(containerDS.getFSBlob("/files/a.txt", false, 10)).thenReturn(end);
            File copy = new File(home, "down/a.txt");
            assertTrue(hm.downloadFileFromDS("/files/a.txt", copy.getPath(), Boolean.FALSE, Boolean.FALSE).isSuccessful());
            assertEquals("file bytes", Files.readString(copy.toPath()));
            // Downloading to a target that now exists fails.
            assertFalse(hm.downloadFileFromDS("/files/a.txt", copy.getPath(), Boolean.FALSE, Boolean.FALSE).isSuccessful());

            assertTrue(hm.removeContainer("c1").isSuccessful());   // waits for the container to stop
            assertFalse(work.exists());
        }
        finally
        {
            if (pid > 0)
                ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
        }
    }
}
