package com.bradetec.mf.framework.agent.ci;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.agent.cache.ConfigCacheFactory;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchContainerSeedTest
{
    @TempDir
    File dir;

    @Test
    void firstStartFillsTheCacheFromTheDSBootFile()
        throws Exception
    {
        // Builds a domain with the directory service /c/ds and a container /c/c1 whose DIRECTORY
        // SERVICE component refers to it, then exports the boot file for /c/ds.
        Hashtable env = new Hashtable();
        env.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");
        env.put("HOST_DIRECTORY_ATTRIBUTE", dir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Dom1");
        ds.createDirectory("/c");
        IDirElement dsConfig = ElementFactory.createElement("/c/ds", "MF_DIRECTORY_SERVICE", "1.0");
        dsConfig.getAttributes().setStringAttribute("DOMAIN_NAME", "Dom1");
        dsConfig.getAttributes().setStringAttribute("HOST_DIRECTORY", dir.getPath());
        dsConfig.getAttributes().createAttributeSet("FILE_SYSTEM_STORAGE").setStringAttribute("PASSWORD", "");
        ds.setElement(dsConfig.doneUpdate(), null);
        IDirElement container = ElementFactory.createElement("/c/c1", "MF_CONTAINER", "1.0");
        container.getAttributes().setStringAttribute("CONTAINER_NAME", "c1");
        IAttributeSet component = container.getAttributes().createAttributeSet("COMPONENTS").createAttributeSet("DIRECTORY SERVICE");
        component.setReferenceAttribute("CONFIG_REF", new Reference("/c/ds"));
        ds.setElement(container.doneUpdate(), null);
        File boot = new File(dir, "ds.xml");
        Files.writeString(boot.toPath(), ds.exportDSBootFileString("/c/ds"));
        ds.close();

        File cacheDir = new File(dir, "cache");
        // The first seed creates the cache from the boot file and returns true.
        assertTrue(LaunchContainer.seedCacheFromDSBoot(boot, cacheDir, "/c/c1", null, null));
        // Seeding a cache that is already filled returns false.
        assertFalse(LaunchContainer.seedCacheFromDSBoot(boot, cacheDir, "/c/c1", null, null));   // already there
        IConfigCache cache = ConfigCacheFactory.createCache(cacheDir.getPath(), null, 0);
        assertEquals("c1", cache.getCacheView().getElement("/c/c1").getAttributes().getAttribute("CONTAINER_NAME"));
        // /c/ds is in the cache although only /c/c1 was named, reached through the component's
        // CONFIG_REF.
        assertEquals("Dom1", cache.getCacheView().getElement("/c/ds").getAttributes().getAttribute("DOMAIN_NAME"));
        cache.close();
        // A boot file that does not exist gives false rather than an exception.
        assertFalse(LaunchContainer.seedCacheFromDSBoot(new File(dir, "none.xml"), cacheDir, "/c/x", null, null));
    }
}
