package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.QueryBatch;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The directory seen as a file system: folders and elements named by logical paths, their meta
 * attributes and blobs, and transactions over them. Folder listings are maps of meta attributes.
 */
public interface IDirectoryFileSystemService extends IDirectoryFileSystemNotifications
{
    public int getDirectoryServiceVersion();

    /**
     * Maps a logical path to the name the element is stored under. storageToLogical maps it back.
     */
    public String logicalToStorage(String logicalPath) throws DirectoryServiceException;

    public String storageToLogical(String storageName) throws DirectoryServiceException;

    public void rename(String oldPath, String newPath) throws DirectoryServiceException;

    public void createFolder(String folderPath) throws DirectoryServiceException;

    /**
     * existingOk states whether a folder that already exists is acceptable to the caller.
     */
    public void createFolder(String folderPath, boolean existingOk) throws DirectoryServiceException;

    public void deleteFolder(String folderPath) throws DirectoryServiceException;

    /**
     * Each map in a listing holds the meta attributes of one folder or element.
     */
    public HashMap[] listAllFolders() throws DirectoryServiceException;

    public HashMap[] listFolders(String folderPath) throws DirectoryServiceException;

    public HashMap[] listFSAll(String path) throws DirectoryServiceException;

    /**
     * getFolders and extension narrow the listing that the one-argument form returns.
     */
    public HashMap[] listFSAll(String path, boolean getFolders, String extension) throws DirectoryServiceException;

    /**
     * Returns a list rather than an array, and can leave out either folders or elements.
     */
    public ArrayList<HashMap> recursiveList(String path, boolean getFolders, boolean getElements, String extension) throws DirectoryServiceException;

    public HashMap[] listFSElements(String folderPath) throws DirectoryServiceException;

    public void setMetaAttributes(String path, HashMap attributes) throws DirectoryServiceException;

    public HashMap getMetaAttributes(String path) throws DirectoryServiceException;

    /**
     * forUpdate asks for an element the caller means to change and store back.
     */
    public IDirElement getFSElement(String elementPath, boolean forUpdate) throws DirectoryServiceException;

    public IDirElement getFSElement(String elementPath, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException;

    public IDirElement[] getFSElements(String folderPath, boolean forUpdate) throws DirectoryServiceException;

    public IDirElement[] getFSElements(Query query, boolean forUpdate) throws DirectoryServiceException;

    public IDirElement[] getFSElements(Query query, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException;

    public QueryBatch getFSElements(Query query, boolean forUpdate, boolean returnDeltas, QueryBatch batch) throws DirectoryServiceException;

    public IElementIdentity getFSIdentity(String elementPath) throws DirectoryServiceException;

    /**
     * Deleting and updating declare VersionOutofSyncException besides DirectoryServiceException,
     * so callers handle both.
     */
    public IElementIdentity deleteFSElement(String elementName) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Returns the token for the element's next version.
     */
    public INextVersionToken updateFSElement(IDeltaDirElement element) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * attributes names the attributes to revert to the template's values.
     */
    public IDirElement revertToTemplate(String elementName, AttributeName[] attributes) throws DirectoryServiceException, VersionOutofSyncException;

    public void unSubclassFSElement(String elementPath) throws DirectoryServiceException, VersionOutofSyncException;

    public AttributeName[] getReferences(String elementPath) throws DirectoryServiceException;

    public IBlob getFSBlob(String elementPath, boolean forUpdate) throws DirectoryServiceException;

    /**
     * offset is where the returned chunk starts in the content, as in IChunkedBlobStreamer.
     */
    public IBlob getFSBlob(String elementPath, boolean forUpdate, int offset) throws DirectoryServiceException;

    public void detachFSBlob(IDeltaDirElement delta) throws DirectoryServiceException, VersionOutofSyncException;

    public IBlob getFiles(String[] fileNames) throws DirectoryServiceException;

    public IBlob getFiles(String path, boolean recurse, String extension) throws DirectoryServiceException;

    /**
     * The changes collected in the transaction take effect through executeTransaction, which may
     * fail on a version check.
     */
    public IDSTransaction createTransaction();

    public INextVersionToken executeTransaction(IDSTransaction transaction) throws DirectoryServiceException, VersionOutofSyncException;

    public void suspendChangeNotifications(String containerID, String[] allowTypes) throws DirectoryServiceException;

    public void close() throws DirectoryServiceException;
}
