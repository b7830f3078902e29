package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.INamingListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A storage handler of the directory service: serves the elements, folders and files (blobs)
 * under the path it is registered for.
 */
public interface IDSHandler
{
    /**
     * The handler reaches the rest of the directory service through this context.
     */
    public void setDSContext(IDSHandlerContext context);

    /**
     * The path the handler is registered for.
     */
    public void setHandlerName(String name);

    /**
     * Subscribed listeners receive the notifications that doNotify sends.
     */
    public void subscribe(INamingListener listener);

    /**
     * Sends the naming notifications collected since the last call.
     */
    public void doNotify();

    public IDirElement getElement(String elementName) throws DirectoryServiceException;

    public IDirElement[] getAllElements(String dirName) throws DirectoryServiceException;

    public IDirIdentity[] listDirectories(String dirName) throws DirectoryServiceException;

    public IIdentity[] listAll(String dirName) throws DirectoryServiceException;

    public IElementIdentity[] listElements(String dirName) throws DirectoryServiceException;

    public void rename(String oldName, String newName) throws DirectoryServiceException;

    public void createFolder(String folderPath, boolean existingOk) throws DirectoryServiceException;

    public void createFolder(String folderPath) throws DirectoryServiceException;

    public void deleteFolder(String folderPath) throws DirectoryServiceException;

    public HashMap[] listFolders(String folderPath) throws DirectoryServiceException;

    public HashMap[] listFSAll(String path) throws DirectoryServiceException;

    /**
     * Unlike the service's listFSAll, this can leave out elements and returns an untyped
     * ArrayList.
     */
    public ArrayList listFSAll(String path, boolean getFolders, boolean getElements, String extension) throws DirectoryServiceException;

    public HashMap[] listFSElements(String folderPath) throws DirectoryServiceException;

    public void setMetaAttributes(String path, HashMap attributes) throws DirectoryServiceException;

    public HashMap getMetaAttributes(String path) throws DirectoryServiceException;

    /**
     * Looks up by logical name alone, with no forUpdate or offset.
     */
    public IBlob getBlobByLogicalName(String logicalName) throws DirectoryServiceException;

    public IDirElement getFSElement(String elementPath, boolean forUpdate) throws DirectoryServiceException;

    public IDirElement[] getFSElements(String folderPath, boolean forUpdate) throws DirectoryServiceException;

    public IDirElement getFSElement(String elementPath, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException;

    public IElementIdentity getFSIdentity(String elementPath) throws DirectoryServiceException;

    public IElementIdentity deleteFSElement(String elementPath) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Unlike IDirectoryFileSystemService, a handler offers createFSElement and the attach and
     * append blob methods.
     */
    public INextVersionToken createFSElement(IDirElement element) throws DirectoryServiceException, VersionOutofSyncException;

    public INextVersionToken updateFSElement(IDeltaDirElement element) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Content can be attached from a stream or from a byte array.
     */
    public void attachFSBlob(IBasicElement element, InputStream blobStream) throws DirectoryServiceException, VersionOutofSyncException;

    public void attachFSBlob(IBasicElement element, byte[] blob) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Stores one chunk at offset, and last marks the final chunk. Unlike attaching, it declares no
     * VersionOutofSyncException.
     */
    public void appendFSBlob(IBasicElement element, byte[] blob, int offset, boolean last) throws DirectoryServiceException;

    public IBlob getFSBlob(String elementPath, boolean forUpdate) throws DirectoryServiceException;

    /**
     * Returns the content starting at offset, for reading a large blob chunk by chunk.
     */
    public IBlob getFSBlob(String elementPath, boolean forUpdate, int offset) throws DirectoryServiceException;

    /**
     * Takes a delta element and may fail on a version check.
     */
    public void detachFSBlob(IDeltaDirElement delta) throws DirectoryServiceException, VersionOutofSyncException;
}
