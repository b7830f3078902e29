package com.bradetec.mf.framework.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExpandedSonicArchiveTest
{
    @TempDir
    File dir;

    /**
     * Writes a zip holding a single entry to dir/name. The content is encoded with the platform
     * charset.
     */
    private File zip(String name, String entry, String content) throws IOException
    {
        File f = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f)))
        {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content.getBytes());
        }
        return f;
    }

    @Test
    void manifestNamesTheLoaders() throws Exception
    {
        // A blank line ends the main manifest section. The named section L1 then gives that shared
        // library its own Class-Path.
        File car = zip("comp.car", "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nClass-Path: lib/a.jar lib/b.jar\n"
            + "Depends-On: $FRAMEWORK other.car\nShared-Libraries: L1\n\nName: L1\nClass-Path: shared/l.jar\n\n");
        ExpandedSonicArchive archive = new ExpandedSonicArchive(car);
        // The archive is expanded next to itself, into "<name>.expanded", and every class path URL
        // resolves against that directory.
        File root = new File(dir, "comp.car.expanded");
        assertArrayEquals(new Object[] { new File(root, "lib/a.jar").toURI().toURL(), new File(root, "lib/b.jar").toURI().toURL() },
                          archive.getPrivateClasspath());
        assertArrayEquals(new String[] { "$FRAMEWORK", "other.car" }, archive.getDependsOn());
        assertArrayEquals(new String[] { "L1" }, archive.getSharedLibraryNames());
        assertEquals(new File(root, "shared/l.jar").toURI().toURL(), archive.getSharedLibraryClasspath("L1")[0]);
        // An unknown library name gives an empty array rather than null.
        assertEquals(0, archive.getSharedLibraryClasspath("none").length);
    }

    @Test
    void entryOutsideTheArchiveRefused() throws Exception
    {
        // Expanding "../outside.txt" would land in dir itself. The constructor must throw and
        // write nothing there.
        File car = zip("evil.car", "../outside.txt", "x");
        assertThrows(IOException.class, () -> new ExpandedSonicArchive(car));
        assertFalse(new File(dir, "outside.txt").exists());
    }
}
