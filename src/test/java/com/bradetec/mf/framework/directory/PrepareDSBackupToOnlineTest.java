package com.bradetec.mf.framework.directory;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.dirconfig.ElementFactory;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrepareDSBackupToOnlineTest
{
    @TempDir
    File dir;

    /**
     * Each domain is stored in a folder of the same name under the temp dir. That is why copying
     * dir/Dom1 to dir/Copy and opening "Copy" gives a second store.
     */
    private IDirectoryService open(String domain)
        throws Exception
    {
        Hashtable env = new Hashtable();
        env.put("STORAGE_TYPE_ATTRIBUTE", "FS_STORAGE");
        env.put("HOST_DIRECTORY_ATTRIBUTE", dir.getPath());
        return new DirectoryServiceFactory(env).createDirectoryService(domain);
    }

    /**
     * Files.walk yields a directory before its contents, so target folders exist before files are
     * copied into them. Files.copy fails if the target already exists.
     */
    private static void copy(File from, File to)
        throws Exception
    {
        try (Stream<Path> paths = Files.walk(from.toPath()))
        {
            for (Path p : (Iterable<Path>)paths::iterator)
            {
                Path target = to.toPath().resolve(from.toPath().relativize(p));
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
    }

    /**
     * Runs the tool in its own JVM on this test's classpath and returns its exit code: 0 when
     * accepted, 1 when refused. Output is read before waitFor so the child cannot block on a full
     * pipe.
     */
    private static int prepare(File copy)
        throws Exception
    {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            PrepareDSBackupToOnline.class.getName(), copy.getPath()).redirectErrorStream(true).start();
        p.getInputStream().transferTo(System.out);
        return p.waitFor();
    }

    @Test
    void copyOfStoppedStoreBecomesUsable()
        throws Exception
    {
        IDirectoryService ds = open("Dom1");
        ds.createDirectory("/a");
        ds.setElement(ElementFactory.createElement("/a/e", "T", "1").doneUpdate(), null);
        // a copy taken while the DS runs carries its lock and is refused
        copy(new File(dir, "Dom1"), new File(dir, "Running"));
        assertEquals(1, prepare(new File(dir, "Running")));
        // Closing the DS drops its lock, so the copy taken next is accepted.
        ds.close();

        copy(new File(dir, "Dom1"), new File(dir, "Copy"));
        assertEquals(0, prepare(new File(dir, "Copy")));
        IDirectoryService restored = open("Copy");
        assertNotNull(restored.getElement("/a/e", false));
        assertTrue(restored.getBackupTimestamp() > 0);
        restored.close();
    }

    @Test
    void subscribersOfTheCopyAreKept()
        throws Exception
    {
        // The subscribers are stored with the domain, so closing and copying it must carry them to
        // the restored store.
        IDirectoryService ds = open("Dom1");
        ((IPersistSubscribers)ds).setSubscribers(new String[] { "s1" });
        ds.close();

        copy(new File(dir, "Dom1"), new File(dir, "Copy"));
        assertEquals(0, prepare(new File(dir, "Copy")));
        IDirectoryService restored = open("Copy");
        assertArrayEquals(new String[] { "s1" }, ((IPersistSubscribers)restored).getSubscribers());
        restored.close();
    }
}
