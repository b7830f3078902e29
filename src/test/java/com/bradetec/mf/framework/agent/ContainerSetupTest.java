package com.bradetec.mf.framework.agent;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.framework.agent.ci.LaunchContainer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContainerSetupTest
{
    @TempDir
    File home;

    /**
     * Copies the shipped container templates into home/Launcher/8.5/container_templates and
     * returns home/Launcher/8.5. setupContainer reads the templates from the "container_templates"
     * directory under the path it is given.
     */
    private File launcherRoot()
        throws Exception
    {
        File templates = new File(LaunchContainer.class.getResource("/Launcher/8.5/container_templates").toURI());
        File root = new File(home, "Launcher/8.5");
        Path target = new File(root, "container_templates").toPath();
        Files.createDirectories(target);
        for (File f : templates.listFiles())
            Files.copy(f.toPath(), target.resolve(f.getName()));
        return root;
    }

    @Test
    void encryptedIniIsReadBackByTheLauncher()
        throws Exception
    {
        Properties props = new Properties();
        props.setProperty("DOMAIN_NAME", "Domain1");
        props.setProperty("CONTAINER_PATH", "/Containers/c1");
        props.setProperty("SystemProperty.x.y", "z");
        File dir = ContainerSetup.setupContainer(launcherRoot().getPath(), props, "pw");
        // The container directory is made under home/Containers and named from DOMAIN_NAME and
        // CONTAINER_PATH, so Domain1 and /Containers/c1 give Domain1.c1.
        assertEquals(new File(home, "Containers/Domain1.c1"), dir);
        assertTrue(new File(dir, "launchcontainer.sh").canExecute());

        String script = Files.readString(new File(dir, "set_encryption_pwd.sh").toPath());
        // The password sits between "password=" and the script's last double quote; +9 skips the
        // nine characters of "password=".
        String encrypted = script.substring(script.indexOf("password=") + 9, script.lastIndexOf('"'));
        File ini = new File(dir, "container.ini");
        // The ini is encrypted, so reading it without the password yields no CONTAINER_PATH.
        assertNull(LaunchContainer.readINI(ini, null).getProperty("CONTAINER_PATH"));
        Properties read = LaunchContainer.readINI(ini, encrypted);
        assertEquals("/Containers/c1", read.getProperty("CONTAINER_PATH"));
        // connection.ConnectionURLs was never passed in, so this value must come from the
        // templates.
        assertEquals("tcp://localhost:2506", read.getProperty("connection.ConnectionURLs"));
        assertEquals("z", read.getProperty("SystemProperty.x.y"));
    }

    @Test
    void mandatoryPropertyMissing()
        throws Exception
    {
        Properties props = new Properties();
        props.setProperty("CONTAINER_PATH", "/Containers/c1");
        IOException e = assertThrows(IOException.class, () -> ContainerSetup.setupContainer(launcherRoot().getPath(), props, null));
        assertTrue(e.getMessage().contains("DOMAIN_NAME"));
    }

    @Test
    void launcherRefusesAMissingOrIncompleteIni()
        throws Exception
    {
        File ini = new File(home, "container.ini");
        assertThrows(IOException.class, () -> LaunchContainer.readINI(ini, null));
        Files.writeString(ini.toPath(), "DOMAIN_NAME=Domain1\n");
        // readINI accepts an ini that has only DOMAIN_NAME; it is launch that refuses the missing
        // CONTAINER_PATH.
        IOException e = assertThrows(IOException.class,
            () -> LaunchContainer.launch(LaunchContainer.readINI(ini, null), new File(home, "cache"), new java.net.URL[0]));
        assertTrue(e.getMessage().contains("CONTAINER_PATH"));
    }
}
