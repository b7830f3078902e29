package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.framework.IContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Builds the launcher's jars. MFdirectory.jar holds the directory service classes (package
 * com.bradetec.mf.framework.directory and below) that a container hosting a directory service
 * needs on its launcher class path; it is written to &lt;bradetec.home&gt;/Launcher/&lt;version&gt;/lib.
 */
public final class LauncherJARBuilder
{
    public static final String MF_DIRECTORY_JAR = "MFdirectory.jar";
    private static final String DS_PACKAGE_PATH = "com/bradetec/mf/framework/directory/";

    private LauncherJARBuilder()
    {
    }

    /**
     * @return true when the jar was written, false when the launcher already has it
     * @throws IOException when there is no launcher install or the classes cannot be read
     */
    public static boolean createMFdirectoryJAR() throws IOException
    {
        String home = System.getProperty("bradetec.home");
        // Both the home property and the launcher version must be known; otherwise there is no
        // launcher lib directory to write to.
        if (home == null || IContainer.CURRENT_LAUNCHER_VERSION == null)
            throw new IOException("This container was not started from a launcher install");
        File jar = new File(new File(home, IContainer.LAUNCHER_DIR), "lib/" + MF_DIRECTORY_JAR);
        // An existing jar is never rebuilt; the caller gets false.
        if (jar.exists())
            return false;
        // The mkdirs result is not checked; a failure shows up when the temporary file is opened.
        jar.getParentFile().mkdirs();
        File source = classesLocation();
        // The jar is written under a .tmp name and renamed only when complete. A partial jar can
        // therefore never pass the exists check above and be kept.
        File tmp = new File(jar.getPath() + ".tmp");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(tmp));
        try
        {
            // A class directory is walked from the package directory down; a jar is filtered by
            // entry name.
            if (source.isDirectory())
                addDirectory(out, new File(source, DS_PACKAGE_PATH), DS_PACKAGE_PATH);
            else
                addFromJar(out, source);
        }
        finally
        {
            out.close();
        }
        if (!tmp.renameTo(jar))
            throw new IOException("Failed to create " + jar.getAbsolutePath());
        return true;
    }

    /** The class directory or jar the directory service classes are loaded from. */
    private static File classesLocation() throws IOException
    {
        // The directory or jar this class was loaded from, which also holds the directory service
        // classes.
        URL location = LauncherJARBuilder.class.getProtectionDomain().getCodeSource().getLocation();
        try
        {
            return new File(location.toURI());
        }
        catch (URISyntaxException e)
        {
            throw new IOException("Cannot read the classes at " + location);
        }
    }

    private static void addDirectory(JarOutputStream out, File dir, String path) throws IOException
    {
        File[] files = dir.listFiles();
        if (files == null)
            throw new IOException("No directory service classes in " + dir.getAbsolutePath());
        for (int i = 0; i < files.length; i++)
        {
            // Entry names are built with '/' from DS_PACKAGE_PATH, as jar entries require on every
            // platform.
            String name = path + files[i].getName();
            if (files[i].isDirectory())
                addDirectory(out, files[i], name + '/');
            else
            {
                out.putNextEntry(new JarEntry(name));
                out.write(Files.readAllBytes(files[i].toPath()));
                out.closeEntry();
            }
        }
    }

    private static void addFromJar(JarOutputStream out, File source) throws IOException
    {
        JarFile in = new JarFile(source);
        try
        {
            for (Enumeration entries = in.entries(); entries.hasMoreElements(); )
            {
                JarEntry entry = (JarEntry)entries.nextElement();
                // Only files under the directory service package are copied; directory entries are
                // left out.
                if (entry.isDirectory() || !entry.getName().startsWith(DS_PACKAGE_PATH))
                    continue;
                // A fresh entry with only the name, so the source entry's size and compression are
                // not carried over.
                out.putNextEntry(new JarEntry(entry.getName()));
                InputStream data = in.getInputStream(entry);
                out.write(data.readAllBytes());
                data.close();
                out.closeEntry();
            }
        }
        finally
        {
            in.close();
        }
    }
}
