package com.bradetec.mf.framework.agent.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigCacheTest
{
    @TempDir
    File dir;

    @Test
    void elementsDeltasFilesAndReopen()
        throws Exception
    {
        // The store is encrypted with "pw", and everything written here must survive close and
        // reopen.
        IConfigCache cache = ConfigCacheFactory.createCache(dir.getPath(), "pw", 0);
        IDirElement e = ElementFactory.createElement("/c/e", "T", "1");
        e.getAttributes().setStringAttribute("K", "a");
        // The element becomes reachable both as /Logical/e and under its own name /c/e.
        cache.setElementByLogicalName("/Logical/e", (IDirElement)e.doneUpdate());
        IDirElement w = (IDirElement)cache.getCacheView().getElement("/c/e").createWritableClone();
        w.getAttributes().setStringAttribute("K", "b");
        // A newer version of /c/e also replaces what /Logical/e resolves to, as the "b" read below
        // shows.
        cache.setElement(w.doneUpdate());
        // The blob is attached to e, the first version, which is why getFileByLogicalName fails
        // later.
        cache.setBlobByLogicalName("/Logical/e", new Blob(e, "v0".getBytes()), false);
        cache.setInterestInDir("/c");
        cache.close();
        // After close, the cache object refuses all use.
        assertThrows(CacheClosedException.class, () -> cache.getCacheView());

        // Opening the same directory with another password fails.
        assertThrows(PersistentCacheException.class, () -> ConfigCacheFactory.createCache(dir.getPath(), "wrong", 0));
        IConfigCacheView view = ConfigCacheFactory.createCache(dir.getPath(), "pw", 0).getCacheView();
        assertEquals("b", view.getElementByLogicalName("/Logical/e").getAttributes().getAttribute("K"));
        assertEquals(1, view.getAllElements("/c").length);
        assertTrue(view.getInterestInDir("/c"));
        // the stored file is of the element's first version, the cached element is newer
        assertThrows(LatestVersionMissingException.class, () -> view.getFileByLogicalName("/Logical/e", false));
        // Unlike getFileByLogicalName, getAvailableFileByLogicalName returns the stored file even
        // when it is older than the element.
        assertEquals("v0", Files.readString(view.getAvailableFileByLogicalName("/Logical/e").toPath()));
    }

    @Test
    void fileThatFitsTheMaximumSizeIsStored()
        throws Exception
    {
        // The 6-byte file fits within the limit of 10 given here.
        IConfigCache cache = ConfigCacheFactory.createCache(dir.getPath(), "pw", 10);
        IDirElement e = ElementFactory.createElement("/c/e", "T", "1");
        cache.setBlobByLogicalName("/Logical/e", new Blob(e, "123456".getBytes()), false);
        assertEquals("123456", Files.readString(cache.getCacheView().getAvailableFileByLogicalName("/Logical/e").toPath()));
        cache.close();
    }
}
