package com.bradetec.mf.framework.directory;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import java.io.File;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The repair of references to elements not stored yet, the 5.0 to 6.0 upgrade of an item, and the online backup of a directory service. */
class DSBackupTest
{
    @TempDir
    File dir;

    private IDirectoryService open(String domain)
        throws Exception
    {
        Hashtable env = new Hashtable();
        env.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");
        env.put("HOST_DIRECTORY_ATTRIBUTE", dir.getPath());
        return new DirectoryServiceFactory(env).createDirectoryService(domain);
    }

    @Test
    void repairUpgradeAndOnlineBackup()
        throws Exception
    {
        IDirectoryService ds = open("Dom1");
        ds.createFolder("/a");
        IDSTransaction tx = ds.createTransaction();
        IDirElement e = ElementFactory.createElement("/a/e", "T", "1");
        e.getAttributes().setReferenceAttribute("R", new Reference("/a/f"));   // not there yet
        tx.addCreateElement(e);
        ds.executeTransaction(tx);
        // A reference to an element not stored yet is saved as "/NO_STORAGE:" followed by its
        // path.
        assertEquals("/NO_STORAGE:/a/f", ((Reference)ds.getFSElement("/a/e", false).getAttributes().getAttribute("R")).getElementName());
        tx = ds.createTransaction();
        tx.addCreateElement(ElementFactory.createElement("/a/f", "T", "1"));
        ds.executeTransaction(tx);
        // Once /a/f exists, repair turns the reference back into the plain path.
        ds.repairReferences(new String[0]);
        assertEquals("/a/f", ((Reference)ds.getFSElement("/a/e", false).getAttributes().getAttribute("R")).getElementName());

        // Defines the TOOL_ATTRIBUTES meta attribute that the upgrade fills in below.
        ds.defineElementMetaAttributes(new String[] { "TOOL_ATTRIBUTES" });
        ds.upgrade5to6("MF_AUTHENTICATION_SPI", "/a/f");
        assertEquals("100", ds.getFSElement("/a/f", false).getIdentity().getReleaseVersion());
        assertEquals("TYPE=MF_AUTHENTICATION_SPI;CONFIG_VERSION=100;PRODUCT_VERSION=2.1", ds.getMetaAttributes("/a/f").get("TOOL_ATTRIBUTES"));
        ds.startBackup(new File(dir, "Bak").getPath(), false);
        // Waits at most 300 times 100 ms, about 30 s, for the backup to finish.
        for (int i = 0; i < 300 && ds.getBackupStatus().isInProgress(); i++)
            Thread.sleep(100);
        assertTrue(ds.getBackupStatus().getCompletionTime() > 0);
        assertThrows(Exception.class, () -> ds.startBackup(new File(dir, "Bak").getPath(), false));   // not over a backup
        ds.close();

        // The backup written to dir/Bak opens as a domain named "Bak" on the same host directory,
        // just as Dom1 lives in dir/Dom1.
        IDirectoryService restored = open("Bak");
        assertNotNull(restored.getFSElement("/a/e", false));
        assertTrue(restored.getBackupTimestamp() > 0);
        restored.close();
    }
}
