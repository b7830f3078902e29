package com.bradetec.mf.common.config.upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Creates Windows shortcuts in a Start menu program group, through the Windows script host
 * (a small VBScript run with cscript).
 */
public class ShortcutCreator
{
    private final boolean m_debug;

    public ShortcutCreator(boolean debug)
    {
        m_debug = debug;
    }

    /**
     * @param target       the file the shortcut starts
     * @param programGroup the Start menu folder (under Programs) that gets the shortcut
     * @param name         the shortcut's name
     * @param iconFile     the icon, or null for the target's own
     * @param allUsers     whether the shortcut goes to the menu of all users
     */
    public void createShortcut(String target, String programGroup, String name, String iconFile, boolean allUsers)
        throws Exception
    {
        File script = File.createTempFile("shortcut", ".vbs");
        try
        {
            Writer w = new OutputStreamWriter(new FileOutputStream(script), "UTF-16LE");
            try
            {
                // The byte order mark lets the script host read the file as UTF-16, so non-ASCII
                // names survive.
                w.write('\uFEFF');
                w.write("Set shell = CreateObject(\"WScript.Shell\")\r\n");
                w.write("folder = shell.SpecialFolders(\"" + (allUsers ? "AllUsersPrograms" : "Programs") + "\") & \"\\" + vb(programGroup) + "\"\r\n");
                w.write("Set fso = CreateObject(\"Scripting.FileSystemObject\")\r\n");
                w.write("If Not fso.FolderExists(folder) Then fso.CreateFolder(folder)\r\n");
                w.write("Set link = shell.CreateShortcut(folder & \"\\" + vb(name) + ".lnk\")\r\n");
                w.write("link.TargetPath = \"" + vb(target) + "\"\r\n");
                // A target without a parent gives an empty working directory through vb.
                w.write("link.WorkingDirectory = \"" + vb(new File(target).getParent()) + "\"\r\n");
                if (iconFile != null)
                    w.write("link.IconLocation = \"" + vb(iconFile) + "\"\r\n");
                w.write("link.Save\r\n");
            }
            finally
            {
                w.close();
            }
            if (m_debug)
                System.out.println("ShortcutCreator: creating '" + name + "' in '" + programGroup + "' for " + target);
            // inheritIO sends cscript's output and errors to this process's console.
            Process p = new ProcessBuilder("cscript", "//NoLogo", script.getAbsolutePath()).inheritIO().start();
            // Blocks until cscript exits; any non-zero exit code is a failure.
            if (p.waitFor() != 0)
                throw new MigrationException("Could not create the shortcut '" + name + "' in '" + programGroup + "'");
        }
        finally
        {
            // Deleted on success and on failure alike.
            script.delete();
        }
    }

    private static String vb(String s)
    {
        // VBScript writes a quote inside a string literal by doubling it; null becomes empty.
        return s == null ? "" : s.replace("\"", "\"\"");
    }
}
