package com.bradetec.mx.config;

import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

/** Makes a directory service in dir and writes its ds.xml there, as the DS exports its boot file. */
public class DsXml
{
    /**
     * Returns the path of the written ds.xml.
     */
    public static String make(File dir) throws Exception
    {
        Hashtable env = new Hashtable();
        // The DS keeps PSE storage in dir, where ds.xml is also written.
        env.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");
        env.put("HOST_DIRECTORY_ATTRIBUTE", dir.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService("Dom1");
        ds.createDirectory("/ds");
        IDirElement e = ElementFactory.createElement("/ds/DS", "MF_DIRECTORY_SERVICE", "105");
        e.getAttributes().setStringAttribute("DOMAIN_NAME", "Dom1");
        e.getAttributes().setStringAttribute("HOST_DIRECTORY", dir.getPath());
        e.getAttributes().createAttributeSet("FILE_SYSTEM_STORAGE");
        // The boot file is exported from this element, so it carries the domain, the host
        // directory and the storage set.
        ds.setElement(e.doneUpdate(), null);
        File xml = new File(dir, "ds.xml");
        Files.write(xml.toPath(), ds.exportDSBootFileString("/ds/DS").getBytes());
        // Closed before returning, so a separate process started by a test can open the same
        // directory.
        ds.close();
        return xml.getPath();
    }
}
