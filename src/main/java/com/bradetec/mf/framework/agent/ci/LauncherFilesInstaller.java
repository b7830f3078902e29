package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.framework.IContainer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Installs the launcher files (the container templates) of this container's launcher version
 * into another installation directory, as HostManager.installLauncher asks: the files under
 * &lt;archive root&gt;/Launcher/&lt;version&gt; are copied to &lt;target home&gt;/Launcher/&lt;version&gt;.
 */
public class LauncherFilesInstaller
{
    public void installLauncherFiles(File archiveRoot, File targetHome) throws IOException
    {
        // A null root is reported through the same message, which names the system property that
        // supplies it.
        if (archiveRoot == null || !archiveRoot.isDirectory())
            throw new IOException("The launcher archive root " + archiveRoot + " is not a directory (set -Dbradetec.mf.container_archive_root)");
        File source = new File(archiveRoot, IContainer.LAUNCHER_DIR);
        if (!source.isDirectory())
            throw new IOException("No launcher files in " + source.getAbsolutePath());
        copy(source, new File(targetHome, IContainer.LAUNCHER_DIR));
    }

    private static void copy(File from, File to) throws IOException
    {
        // Recursion merges into existing target directories. Files overwrite existing ones and
        // keep their attributes.
        if (from.isDirectory())
        {
            if (!to.isDirectory() && !to.mkdirs())
                throw new IOException("Failed to create " + to.getAbsolutePath());
            String[] names = from.list();
            for (int i = 0; i < names.length; i++)
                copy(new File(from, names[i]), new File(to, names[i]));
        }
        else
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }
}
