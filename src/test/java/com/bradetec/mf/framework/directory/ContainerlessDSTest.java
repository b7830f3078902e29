package com.bradetec.mf.framework.directory;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.framework.directory.impl.DecryptionException;
import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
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
        return open(storage, null);
    }

    private IDirectoryService open(String storage, String password)
        throws Exception
    {
        Hashtable env = new Hashtable();
        if (password != null) env.put("PASSWORD", password);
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

    @Test
    void foldersTransactionXmlAndBackup()
        throws Exception
    {
        IDirectoryService ds = open("FS_STORAGE");
        ds.createFolder("/f");
        IDSTransaction tx = ds.createTransaction();
        tx.addCreateFolder("/f/g");
        IDirElement e = ElementFactory.createElement("/f/g/e2", "T", "1");
        e.getAttributes().setStringAttribute("K", "v2");
        tx.addCreateElement(e);
        ds.executeTransaction(tx);
        assertEquals("v2", ds.getFSElement("/f/g/e2", false).getAttributes().getAttribute("K"));

        // a failing transaction leaves nothing behind
        IDSTransaction bad = ds.createTransaction();
        bad.addCreateElement(ElementFactory.createElement("/f/g/e3", "T", "1"));
        bad.addCreateElement(ElementFactory.createElement("/f/g/e2", "T", "1"));
        assertThrows(DirectoryServiceException.class, () -> ds.executeTransaction(bad));
        assertNull(ds.getFSElement("/f/g/e3", false));

        ds.createDirectory("/x");
        IDirElement x = ElementFactory.createElement("/x/e", "T", "1");
        x.getAttributes().setStringAttribute("K", "xml");
        ds.setElement(x.doneUpdate(), null);
        String xml = ds.exportDirectoryToXML("/x");
        ds.deleteElement("/x/e", null);
        assertNull(ds.getElement("/x/e", false));
        ds.importFromXML(xml);
        assertEquals("xml", ds.getElement("/x/e", false).getAttributes().getAttribute("K"));
        ds.close();
    }

    @Test
    void refusedBackReferenceTypeKeepsTheTrackedTypes()
        throws Exception
    {
        IDirectoryService ds = open("PSE_STORAGE");
        ds.setBackReferenceTypes(new String[] { "T" });
        assertThrows(DirectoryServiceException.class,
                     () -> ds.setBackReferenceTypes(new String[] { "U", "MF_AUTHENTICATION_USER" }));
        assertArrayEquals(new String[] { "T" }, ds.getBackReferenceTypes());
        ds.close();

        IDirectoryService reopened = open("PSE_STORAGE");
        assertArrayEquals(new String[] { "T" }, reopened.getBackReferenceTypes());
        reopened.close();
    }

    @Test
    void folderIsNotCopiedIntoItself()
        throws Exception
    {
        IDirectoryService ds = open("FS_STORAGE");
        ds.createFolder("/c");
        assertThrows(DirectoryServiceException.class, () -> ds.copyFiles("/c", "/c"));
        ds.close();
    }

    @Test
    void blobsChangeHandlersAndEncryptedStore()
        throws Exception
    {
        IDirectoryService ds = open("PSE_STORAGE", "pw");
        ArrayBlockingQueue<IElementChange> changes = new ArrayBlockingQueue<>(10);
        ds.registerElementChangeHandler("/b/e", changes::add);
        ds.createDirectory("/b");
        ds.setElement(ElementFactory.createElement("/b/e", "T", "1").doneUpdate(), null);
        IElementChange created = changes.poll(10, TimeUnit.SECONDS);
        assertEquals(0, created.getChangeType());
        ds.attachBlob(ds.getElement("/b/e", true).doneUpdate(), "blob bytes".getBytes(), null);
        assertEquals("blob bytes", new String(ds.getBlob("/b/e", false).getBlobBytes()));
        ds.deleteElement("/b/e", null);
        IElementChange change;
        do change = changes.poll(10, TimeUnit.SECONDS);
        while (change != null && change.getChangeType() != 2);
        assertNotNull(change);
        ds.close();

        assertThrows(DecryptionException.class, () -> open("PSE_STORAGE", "wrong"));
    }
}
