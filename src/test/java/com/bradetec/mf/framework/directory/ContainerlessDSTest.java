package com.bradetec.mf.framework.directory;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import java.io.File;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContainerlessDSTest
{
    @TempDir
    File dir;

    private IDirectoryService open(String storage)
        throws Exception
    {
        Hashtable env = new Hashtable();
        env.put("STORAGE_TYPE_ATTRIBUTE", storage);
        env.put("HOST_DIRECTORY_ATTRIBUTE", dir.getPath());
        return new DirectoryServiceFactory(env).createDirectoryService("Dom1");
    }

    @Test
    void crudAndReopen()
        throws Exception
    {
        IDirectoryService ds = open("PSE_STORAGE");
        ds.createDirectory("/a");
        IDirElement e = ElementFactory.createElement("/a/e1", "T", "1");
        e.getAttributes().setStringAttribute("K", "v1");
        ds.setElement(e.doneUpdate(), null);
        ds.close();

        ds = open("PSE_STORAGE");
        IDirElement read = ds.getElement("/a/e1", true);
        assertEquals("v1", read.getAttributes().getAttribute("K"));
        ds.close();
    }
}
