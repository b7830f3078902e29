package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IDSHandler;
import com.bradetec.mf.common.config.IDSHandlerContext;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.view.INamingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A read-only handler that shows the files the directory service writes to its blob copies
 * directory (zipped exports) as file-system elements with blobs under its handler name.
 */
public final class DiskFileDSHandler implements IDSHandler
{
    private static final String HANDLER_NAME = "/_MFSystem/disk_files";
    private static final String FILE_TYPE = "MF_FILE";

    private final File m_dir;
    /**
     * Replaced by setHandlerName; every path this handler serves must start with this name and a
     * '/'.
     */
    private String m_name = HANDLER_NAME;

    DiskFileDSHandler(String dir)
    {
        m_dir = new File(dir);
    }

    public static String getHandlerName()
    {
        return HANDLER_NAME;
    }

    /**
     * Events are not supported: the context, subscriptions and notify calls are all ignored.
     */
    public void setDSContext(IDSHandlerContext context) {}

    public void setHandlerName(String name)
    {
        m_name = name;
    }

    public void subscribe(INamingListener listener) {}

    public void doNotify() {}

    private File file(String path) throws DirectoryServiceException
    {
        // A path outside the handler name is an error, while a missing file only gives null.
        if (!path.startsWith(m_name + '/'))
            throw new DirectoryServiceException(path + " is not under " + m_name);
        File f = new File(m_dir, path.substring(m_name.length() + 1));
        // Only plain files directly in the directory are served: for "<name>/sub/x.zip" or
        // "<name>/../x" the parent is not m_dir, so the result is null.
        if (!f.isFile() || !f.getParentFile().equals(m_dir))
            return null;
        return f;
    }

    private IDirElement element(File f)
    {
        // Built afresh on each call, so size and modification time reflect the file at that
        // moment.
        IDirElement element = ElementFactory.createElement(m_name + '/' + f.getName(), FILE_TYPE, "100");
        try
        {
            element.getAttributes().setLongAttribute("SIZE", new Long(f.length()));
            element.getAttributes().setLongAttribute("LAST_MODIFIED_TIME", new Long(f.lastModified()));
        }
        catch (Exception e)
        {
            // the attributes are informative only
        }
        return element;
    }

    public IDirElement getFSElement(String elementPath, boolean forUpdate) throws DirectoryServiceException
    {
        File f = file(elementPath);
        return f == null ? null : element(f);
    }

    /**
     * The subclassing delta flag has no meaning here and is ignored.
     */
    public IDirElement getFSElement(String elementPath, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException
    {
        return getFSElement(elementPath, forUpdate);
    }

    public IDirElement getElement(String elementName) throws DirectoryServiceException
    {
        return getFSElement(elementName, false);
    }

    public IElementIdentity getFSIdentity(String elementPath) throws DirectoryServiceException
    {
        IDirElement element = getFSElement(elementPath, false);
        return element == null ? null : element.getIdentity();
    }

    public IDirElement[] getFSElements(String folderPath, boolean forUpdate) throws DirectoryServiceException
    {
        return getAllElements(folderPath);
    }

    public IDirElement[] getAllElements(String dirName) throws DirectoryServiceException
    {
        // The folder argument is not used; every listing is the flat content of the one directory,
        // with subdirectories skipped. listFiles gives null when the directory is missing or
        // unreadable, which yields an empty result.
        File[] files = m_dir.listFiles();
        ArrayList result = new ArrayList();
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].isFile())
                result.add(element(files[i]));
        return (IDirElement[])result.toArray(new IDirElement[result.size()]);
    }

    public IElementIdentity[] listElements(String dirName) throws DirectoryServiceException
    {
        IDirElement[] elements = getAllElements(dirName);
        IElementIdentity[] ids = new IElementIdentity[elements.length];
        for (int i = 0; i < ids.length; i++)
            ids[i] = elements[i].getIdentity();
        return ids;
    }

    public IIdentity[] listAll(String dirName) throws DirectoryServiceException
    {
        return listElements(dirName);
    }

    /**
     * There are never folders under this handler.
     */
    public IDirIdentity[] listDirectories(String dirName)
    {
        return new IDirIdentity[0];
    }

    public HashMap[] listFolders(String folderPath)
    {
        return new HashMap[0];
    }

    public HashMap[] listFSAll(String path) throws DirectoryServiceException
    {
        return listFSElements(path);
    }

    public ArrayList listFSAll(String path, boolean getFolders, boolean getElements, String extension) throws DirectoryServiceException
    {
        // getFolders is ignored; extension is matched as a suffix of the full element name, and
        // null keeps every file.
        ArrayList result = new ArrayList();
        if (getElements)
        {
            IDirElement[] elements = getAllElements(path);
            for (int i = 0; i < elements.length; i++)
                if (extension == null || elements[i].getIdentity().getName().endsWith(extension))
                    result.add(elements[i]);
        }
        return result;
    }

    public HashMap[] listFSElements(String folderPath) throws DirectoryServiceException
    {
        IDirElement[] elements = getAllElements(folderPath);
        HashMap[] result = new HashMap[elements.length];
        for (int i = 0; i < elements.length; i++)
        {
            result[i] = new HashMap();
            // Each map carries only the path, under _FILE_PATH.
            result[i].put("_FILE_PATH", elements[i].getIdentity().getName());
        }
        return result;
    }

    public HashMap getMetaAttributes(String path)
    {
        return new HashMap();
    }

    public IBlob getFSBlob(String elementPath, boolean forUpdate) throws DirectoryServiceException
    {
        return getFSBlob(elementPath, forUpdate, 0);
    }

    /** The file's content from the offset on. */
    public IBlob getFSBlob(String elementPath, boolean forUpdate, int offset) throws DirectoryServiceException
    {
        File f = file(elementPath);
        if (f == null)
            return null;
        try
        {
            InputStream in = new FileInputStream(f);
            try
            {
                // Bytes from the offset to the end, never a negative count: a 1000-byte file read
                // at offset 300 gives 700 bytes, and an offset past the end gives an empty array.
                byte[] bytes = new byte[(int)Math.max(0, f.length() - offset)];
                in.skip(offset);
                int read = 0;
                // read may return fewer bytes than asked, so this loops until the array is full or
                // the stream ends.
                while (read < bytes.length)
                {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0)
                        break;
                    read += n;
                }
                return new Blob(element(f), bytes);
            }
            finally
            {
                // Closed in finally so a failed read does not leave the file open.
                in.close();
            }
        }
        catch (Exception e)
        {
            // Any I/O failure, such as the file vanishing after the check, surfaces as a
            // DirectoryServiceException.
            throw new DirectoryServiceException("Unable to read " + elementPath + ": " + e.toString());
        }
    }

    public IBlob getBlobByLogicalName(String logicalName) throws DirectoryServiceException
    {
        // Logical names are resolved as file paths under the handler name.
        return getFSBlob(logicalName, false);
    }

    private DirectoryServiceException readOnly(String path)
    {
        // Every changing call below fails with this, whatever its arguments.
        return new DirectoryServiceException("\"" + path + "\" cannot be changed - DS handlers are read-only.");
    }

    public void rename(String oldName, String newName) throws DirectoryServiceException { throw readOnly(oldName); }
    public void createFolder(String folderPath, boolean existingOk) throws DirectoryServiceException { throw readOnly(folderPath); }
    public void createFolder(String folderPath) throws DirectoryServiceException { throw readOnly(folderPath); }
    public void deleteFolder(String folderPath) throws DirectoryServiceException { throw readOnly(folderPath); }
    public void setMetaAttributes(String path, HashMap attributes) throws DirectoryServiceException { throw readOnly(path); }
    public IElementIdentity deleteFSElement(String elementPath) throws DirectoryServiceException { throw readOnly(elementPath); }
    public INextVersionToken createFSElement(IDirElement element) throws DirectoryServiceException { throw readOnly(element.getIdentity().getName()); }
    public INextVersionToken updateFSElement(IDeltaDirElement element) throws DirectoryServiceException { throw readOnly(element.getIdentity().getName()); }
    public void attachFSBlob(IBasicElement element, InputStream blobStream) throws DirectoryServiceException { throw readOnly(element.getIdentity().getName()); }
    public void attachFSBlob(IBasicElement element, byte[] blob) throws DirectoryServiceException { throw readOnly(element.getIdentity().getName()); }
    public void appendFSBlob(IBasicElement element, byte[] blob, int offset, boolean last) throws DirectoryServiceException { throw readOnly(element.getIdentity().getName()); }
    public void detachFSBlob(IDeltaDirElement delta) throws DirectoryServiceException { throw readOnly(delta.getIdentity().getName()); }
}
