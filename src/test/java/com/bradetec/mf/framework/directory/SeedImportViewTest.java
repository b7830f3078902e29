package com.bradetec.mf.framework.directory;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of a seed imported into a directory service (the config tools' seed-ds): a document without
 * the view is linked into the file-system view under its own names, once however often it is
 * imported; its storage hints make type queries find its elements; a name the view does not hold
 * reads as null.
 */
class SeedImportViewTest
{
    /**
     * Two directories, element /c/e of type T with K = "v", and a storage_hints element that sends
     * type T to /c.
     */
    static final String SEED = "<Domain name=\"Dom1\"><Directory name=\"/c\"/><Directory name=\"/c/d\"/>"
        + "<ConfigElement><ElementID name=\"/c/e\" type=\"T\" releaseVersion=\"105\"/><AttributeSet><Attribute name=\"K\" type=\"string\"><![CDATA[v]]></Attribute></AttributeSet></ConfigElement>"
        + "<ConfigElement><ElementID name=\"/_MFSchema/storage_hints\" type=\"storage_hints\" releaseVersion=\"100\"/><AttributeSet>"
        + "<AttributeSet><AttributeName name=\"HINTS_ATTRIBUTE\"/><AttributeSet><AttributeName name=\"T\"/>"
        + "<Attribute name=\"HINT_DIRECTORY\" type=\"string\"><![CDATA[/c]]></Attribute></AttributeSet></AttributeSet></AttributeSet></ConfigElement></Domain>";

    /**
     * The domain name is Dom1, the same name the seed's Domain element carries.
     */
    static IDirectoryService open(File dir) throws Exception
    {
        Hashtable env = new Hashtable();
        env.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");
        env.put("HOST_DIRECTORY_ATTRIBUTE", dir.getPath());
        return new DirectoryServiceFactory(env).createDirectoryService("Dom1");
    }

    /**
     * Folder names are sorted so the assertions do not depend on listing order.
     */
    static String[] folders(IDirectoryService ds, String path) throws Exception
    {
        return Arrays.stream(ds.listFolders(path)).map(m -> (String) ((HashMap) m).get("_FOLDER_NAME")).sorted().toArray(String[]::new);
    }

    @Test
    void seedWithoutViewIsLinkedUnderItsOwnNames(@TempDir File dir) throws Exception
    {
        IDirectoryService ds = open(dir);
        ds.importFromXML(SEED);
        // Importing the same seed again must not link its names a second time. The listings below
        // still hold one entry each.
        ds.importFromXML(SEED);
        assertArrayEquals(new String[] { "/c" }, folders(ds, "/"));
        assertArrayEquals(new String[] { "/c/d" }, folders(ds, "/c"));
        // Without a view, a logical name maps to the same storage name.
        assertEquals("/c/e", ds.logicalToStorage("/c/e"));
        assertEquals("v", ds.getFSElement("/c/e", false).getAttributes().getAttribute("K"));
        assertNull(ds.getFSElement("/c/none", false));
        // This type query finds /c/e only through the hint that places type T under /c.
        IDirElement[] byType = ds.getFSElements(new Query().setFrom(new FromElementType("T")), false);
        assertEquals(1, byType.length);
        assertEquals("/c/e", byType[0].getIdentity().getName());
        ds.close();
    }
}
