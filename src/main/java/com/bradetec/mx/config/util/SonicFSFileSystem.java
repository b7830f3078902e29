/*
 * Presents the directory service's file-system area as a path-based file system of folders and
 * files, with listing, details, create, update, rename, delete, bulk import and content reads.
 * Every operation goes through the `IDirectoryFileSystemService` held in `m_dfs`, which is either
 * passed in or built from a JMS connector and checked for reachability. A file is a directory
 * element of type `MF_FILE` that carries creation, size and modification attributes plus an
 * optional attached blob for its content. `getDetails` decides whether a path is a folder, a file
 * or invalid, and `exists`, `isFile`, `isDirectory` and most listing and reading methods build on
 * it. Failures of the service are wrapped in `SonicFSException` with the path in the message.
 */
package com.bradetec.mx.config.util;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mx.config.impl.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.management.ObjectName;

public class SonicFSFileSystem
{
    /**
     * Scheme name exposed to callers that build URIs for this file system.
     */
    public static final String SCHEME = "sonicfs";
    /**
     * Shared comparator that orders `SonicFSFile` entries by full name; the detail listings sort
     * with it.
     */
    public static final Comparator<SonicFSFile> COMPARATOR = new AlphaComparator();

    /**
     * Attribute names written on each file element by `createFile`; `updateFile` rewrites only the
     * last-modified time and the size.
     */
    protected static final String CREATION_TIME     = "CREATION_TIME";
    protected static final String LAST_MODIFIED_TIME= "LAST_MODIFIED_TIME";
    protected static final String SIZE              = "SIZE";
    protected static final String CREATED_BY        = "CREATED_BY";
    protected static final String PERMISSIONS       = "PERMISSIONS";
    protected static final String HIDDEN            = "HIDDEN";
    /**
     * Element type that marks a directory element as a file; the type checks compare against it,
     * and `createFile` also embeds it in the tool attribute as `TYPE=MF_FILE`.
     */
    protected static final String FILE_TYPE         = "MF_FILE";
    /**
     * Attribute key under which `createFile` stores `TYPE=MF_FILE`; `getValidFileName` looks for
     * that text in listing maps to recognise files.
     */
    protected static final String TOOL_ATTRIBUTES   = "TOOL_ATTRIBUTES";
    

    /**
     * Service that performs every read and write; it is shared by all methods and released by
     * `close`.
     */
    protected IDirectoryFileSystemService   m_dfs;
    /**
     * Recorded as `CREATED_BY` on new files; null is stored as an empty string.
     */
    protected String                        m_user;

    public SonicFSFileSystem(IDirectoryFileSystemService dfs, String user)
    {
        m_dfs = dfs;
        m_user = user;
    }

    /**
     * Builds a directory-service proxy for the given domain, e.g. domain `Domain1` gives the MBean
     * name `Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE`. It then makes one version query, so
     * an unreachable service fails here rather than on first use.
     */
    public SonicFSFileSystem(JMSConnectorClient connector, String domain, String user) throws SonicFSException
    {
        try
        {
            // set reference to DS
            m_dfs = new DirectoryServiceProxy(connector, new ObjectName(domain + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE"));

            // make a call to check that the DS can be reached
            m_dfs.getDirectoryServiceVersion();
            
            // set user 
            m_user = user;
        }
        catch (Exception e)
        {
            // Any failure, whether a malformed object name, a connector error or the version call,
            // surfaces as this single exception.
            throw new SonicFSException("Failed to connect to Directory Service", e);
        }
    }

    /**
     * Closes the underlying service; later calls on this instance then go to a closed service.
     */
    public void close() throws SonicFSException
    {
       try {
            m_dfs.close();
        } catch (Exception e) {
            throw new SonicFSException("Failed to close the DIrectory Service " + e.getMessage(), e);
        }
    }

    public IDirectoryFileSystemService getDirectoryService()
    {
        return m_dfs;
    }
    
    public String getUser()
    {
        return m_user;
    }

    /**
     * Root path used by `rename` to refuse renaming the top folder; `getDetails` also
     * short-circuits on "/".
     */
    public String getRoot()
    {
        return "/";
    }

    public SonicFSFile getRootFile()
    {
        return SonicFSFile.createDirectory(getRoot());
    }

    ////////////////////////////////////////
    // Directory Operations
    // (dir/subdirs under a dir list)
    ////////////////////////////////////////
    public String[] list(String path, boolean listSubFolders) throws SonicFSException
    {
        return list(path, listSubFolders, true, null);
    }
    
    /**
     * Returns full paths. A path that resolves to a file yields just that path. A directory path
     * is canonicalised, and in non-recursive mode it delegates to the private list, which returns
     * bare child names instead. In recursive mode the result can start with the directory itself,
     * then folder paths ending in '/', then file names, all sorted as strings.
     */
    public String[] list(String path, boolean recursive, boolean listFolders, String extension) throws SonicFSException
    {
        if (isFile(path))
        {
            return new String[] { path };
        }
        else {
            path = SonicFSFile.getCanonicalDirPath(path);
            if (!recursive) {
                return list(path, extension, listFolders);
            }
        }
        
        // recursive stuff
        ArrayList<HashMap> childrenMaps = new ArrayList<HashMap>();
        // The starting folder itself heads the list only when folders were requested, since
        // `isFile` is false for a directory path here.
        List<String> result = new ArrayList<String>(childrenMaps.size());
        boolean isFile = isFile(path);
        if (listFolders || isFile)
            result.add(path);

        try 
        {
            // One service call returns a map per folder or element under the path. The extension
            // filter and the folder flag are passed through to the service.
            childrenMaps = m_dfs.recursiveList(path, listFolders, true, extension);

        } catch (DirectoryServiceException dirE) {
            throw new SonicFSException("Unable to list the contents of folder " + path, dirE);
        }

        // add the folder paths (if requested) and the valid file paths from the received list
         for(HashMap map : childrenMaps) 
         {
             // guaranteed one of these is not null
             String folderName = (String) map.get("_FOLDER_NAME");
             // Folder maps carry `_FOLDER_NAME` and element maps `_ELEMENT_IDENTITY`. A folder map
             // that is skipped falls through to `getValidFileName`, which yields null for it
             // because it has no identity.
             IElementIdentity ID = (IElementIdentity) map.get("_ELEMENT_IDENTITY");

             // add folder path to list if requested
             if (folderName != null && listFolders && isRealFolder(map))
             {
                 result.add(folderName + separatorChar);
                 continue;
             }
             
             // add file path to list
             String name = getValidFileName(map);
             // Only elements tagged as `MF_FILE` tools pass, so other element types in the folder
             // tree are left out.
             if (name != null)
                 result.add(ID.getName());
         }    
    
         // Plain string sort, so "/a/" sorts before "/a/x.txt" and uppercase names sort before
         // lowercase ones.
         Collections.sort(result);
         return result.toArray(new String[result.size()]);
    }
    
    public String[] list(String path) throws SonicFSException
    {
        return list(path, null, true);
    }

    
    /**
     * Lists the direct children of one folder as bare names. A child folder `/x/y` becomes "y/"
     * and a file `/x/z.txt` becomes "z.txt". The list is sorted and nothing from deeper levels is
     * included.
     */
    private String[] list(String path, String fileExtension, boolean listFolders) throws SonicFSException
    {

        String usePath = path;
        
        if (! isDirectory(usePath)) {
            // If "/workspace/" is not recognised as a directory, the form without the trailing
            // slash is tried before the path is rejected; no other path gets this retry.
            if (usePath.equals("/workspace/")) {
                usePath = "/workspace";
            }
            if (! isDirectory(usePath)) { 
                throw new SonicFSException("'" + path + "' is not a valid directory");
            }
        }
        
        try
        {
            String name = null;
            List<String> result = new ArrayList<String>();
            Map[] maps = m_dfs.listFSAll(usePath, listFolders, fileExtension);
            for (int i = 0; i < maps.length; i++)
            {
                name = (String) maps[i].get("_FOLDER_NAME");
                if (name != null)
                {
                    if (isRealFolder(maps[i]))
                    {
                    	// Keeps only the text after the last '/' and marks it as a folder with a
                    	// trailing slash.
                    	result.add(name.substring(name.lastIndexOf('/') + 1) + '/');
                    }
                }
                else
                {
                    name = getValidFileName(maps[i]);
                    if (name != null)
                    {
                    	result.add(name.substring(name.lastIndexOf('/') + 1));
                    }
                }
            }

            Collections.sort(result);
            return result.toArray(new String[result.size()]);
        }
        catch (Exception e)
        {
            throw new SonicFSException("Failed to list '" + path + "' - " + e.getMessage(), e);
        }
    }

    /**
     * Returns `SonicFSFile` objects for the real subfolders and the `MF_FILE` elements directly
     * under the folder. Folders come from the folder listing and files from the element listing;
     * both are merged and sorted by full name.
     */
    public SonicFSFile[] listDetails(String path) throws SonicFSException
    {
        if (! isDirectory(path))
            throw new SonicFSException("'" + path + "' is not a valid directory");

        try
        {
            List<SonicFSFile> result = new ArrayList<SonicFSFile>();
            Map[] maps = m_dfs.listFolders(path);
            for (int i = 0; i < maps.length; i++)
            {
                if (isRealFolder(maps[i]))
                    result.add(SonicFSFile.createDirectory((String)maps[i].get("_FOLDER_NAME")));
            }

            IDirElement[] elements = m_dfs.getFSElements(path, false);
            for (int i = 0; i < elements.length; i++)
            {
                // Elements of any other type under the folder are not reported as files.
                if (elements[i].getIdentity().getType().equals(FILE_TYPE))
                    result.add(SonicFSFile.createFile(elements[i]));
            }

            Collections.sort(result, COMPARATOR);
            return result.toArray(new SonicFSFile[result.size()]);
        }
        catch (Exception e)
        {
            throw new SonicFSException("Failed to listDetails '" + path + "' - " + e.getMessage(), e);
        }
    }

    /**
     * Unlike the private list, keeps the full `_FOLDER_NAME` as returned by the service and
     * appends '/', then sorts the names as strings.
     */
    public String[] listFolders(String path) throws SonicFSException
    {
            if (! isDirectory(path))
                throw new SonicFSException("'" + path + "' is not a valid directory");

        try
        {
            Map[] maps = m_dfs.listFolders(path);
            List<String> res = new ArrayList<String>(maps.length);
            for (int i = 0; i < maps.length; i++)
            {
                if (isRealFolder(maps[i]))
                    res.add((String)maps[i].get("_FOLDER_NAME") + '/');
            }
            Collections.sort(res);
            return res.toArray(new String[res.size()]);
        }
        catch (Exception e)
        {
            throw new SonicFSException("Failed to list '" + path + "' - " + e.getMessage(), e);
        }
    }

    /**
     * Same selection as `listFolders` but returns directory objects sorted with `COMPARATOR`.
     */
    public SonicFSFile[] listFolderDetails(String path) throws SonicFSException
    {
            if (! isDirectory(path))
                throw new SonicFSException("'" + path + "' is not a valid directory");

        try
        {
            Map[] maps = m_dfs.listFolders(path);
            List<SonicFSFile> res = new ArrayList<SonicFSFile>(maps.length);
            for (int i = 0; i < maps.length; i++)
            {
                if (isRealFolder(maps[i]))
                    res.add(SonicFSFile.createDirectory((String)maps[i].get("_FOLDER_NAME")));
            }
            Collections.sort(res, COMPARATOR);
            return res.toArray(new SonicFSFile[res.size()]);
        }
        catch (Exception e)
        {
            throw new SonicFSException("Failed to listFolderDetails '" + path + "' - " + e.getMessage(), e);
        }
    }

    /**
     * Walks every folder the service knows. Entries that `isRealFolder` rejects are collected, and
     * every folder whose name starts with one of them is dropped with it, so their subtrees
     * disappear as well.
     */
    public SonicFSFile[] listAllFolderDetails() throws SonicFSException
    {
        try
        {
            Map[] maps = m_dfs.listAllFolders();

            List<SonicFSFile> res = new ArrayList<SonicFSFile>(maps.length);
            List<String> remove = new ArrayList<String>();
            for (int i = 0; i < maps.length; i++)
            {
                String name = (String)maps[i].get("_FOLDER_NAME");
                if (isRealFolder(maps[i]))
                    res.add(SonicFSFile.createDirectory(name));
                else
                    remove.add(name);
            }

            removeDanglingSubFolders(res, remove);
            Collections.sort(res, COMPARATOR);
            return res.toArray(new SonicFSFile[res.size()]);
        }
        catch (Exception e)
        {
            throw new SonicFSException("Failed to listAllFolderDetails - " + e.getMessage(), e);
        }
    }
    
    /**
     * Names are normalised to end in '/' before the prefix removal. For example, if `/a/b` is
     * rejected, `/a/b/c/` is removed because it starts with "/a/b".
     */
    public String[] listAllFolders() throws SonicFSException
    {
        
        try
        {
            Map[] maps = m_dfs.listAllFolders();

            List<String> res = new ArrayList<String>();
            List<String> remove = new ArrayList<String>();
            for (int i = 0; i < maps.length; i++)
            {
                String name = (String)maps[i].get("_FOLDER_NAME");
                if (isRealFolder(maps[i])) {
                    if (!name.endsWith("/"))
                        name = name + '/';
                    res.add(name);
                }
                else
                    remove.add(name);
            }

            removeDanglingSubFolders(res, remove);
            Collections.sort(res);
            return res.toArray(new String[res.size()]);

        }
        catch (Exception e)
        {
            throw new SonicFSException("Failed to listAllFolders - " + e.getMessage(), e);
        }
    }
    


    /**
     * Classifies a path through its meta attributes. A null map means the path does not exist. An
     * empty map or one with `_FOLDER_NAME` means a folder. A map without an element identity is
     * invalid. Otherwise the element is fetched and must have type `MF_FILE` to count as a file.
     */
    public SonicFSFile getDetails(String path) throws SonicFSException
    {
        // The empty path and "/" count as the root directory without querying the service.
        if (path.length() == 0 || (path.length() == 1 && path.charAt(0) == '/'))
            return SonicFSFile.createDirectory("/");

        try
        {
            Map meta = m_dfs.getMetaAttributes(path);
            if (meta == null)
                throw new Exception("'" + path + "' does not exist");

            if (meta.isEmpty() || meta.get("_FOLDER_NAME") != null)
            {
                // it's a folder or a FS end node
                return SonicFSFile.createDirectory(path);
            }
            else if (meta.get("_ELEMENT_IDENTITY") == null)
            {
                throw new Exception("'" + path + "' is not a valid file");
            }
            else
            {
                // The second lookup is needed because the meta map gives only the identity, while
                // `SonicFSFile.createFile` needs the full element with its attributes.
                IDirElement element = m_dfs.getFSElement(path, false);
                if (element == null || !(element.getIdentity().getType().equals(FILE_TYPE)))
                    throw new Exception("'" + path + "' is not a valid file");
                else
                    return SonicFSFile.createFile(element);
            }
        }
        catch (Exception e)
        {
            // Both the internal "does not exist" or "not a valid file" errors and service errors
            // arrive here with the path added.
            throw new SonicFSException("Failed to get details for '" + path + "' - " + e.getMessage(), e);
        }
    }

    /**
     * Same as `getDetails` but also rejects folders, so callers can rely on the result being a
     * file. The read methods call it first as a guard.
     */
    public SonicFSFile getFileDetails(String path) throws SonicFSException
    {
        SonicFSFile file = getDetails(path);
        if (file.isDirectory())
            throw new SonicFSException("'" + path + "' is a directory");

        return file;
    }

    /**
     * Stops at the first failing path; details already gathered for earlier paths are not
     * returned.
     */
    public SonicFSFile[] getDetails(String[] path) throws SonicFSException
    {
        List<SonicFSFile> result = new ArrayList<SonicFSFile>();
        for (int i = 0; i < path.length; i++)
            result.add(getDetails(path[i]));

        return result.toArray(new SonicFSFile[result.size()]);
    }

    /**
     * Any failure, including a service error, is reported as false, so false does not distinguish
     * "missing" from "unreachable".
     */
    public boolean exists(String path)
    {
        try
        {
            getDetails(path);
            return true;
        }
        catch (Exception e) {}

        return false;
    }

    /**
     * False for folders, for missing paths and for any error during the lookup.
     */
    public boolean isFile(String path)
    {
        try
        {
            SonicFSFile file = getDetails(path);
            return file.isFile();
        }
        catch (Exception e) {}

        return false;
    }

    /**
     * True for the root and for any path whose meta map is empty or names a folder.
     */
    public boolean isDirectory(String path)
    {
        try
        {
            SonicFSFile file = getDetails(path);
            return file.isDirectory();
        }
        catch (Exception e) {}

        return false;
    }

    /**
     * Returns a directory object for the path as given; it is not re-read from the service.
     */
    public SonicFSFile createDirectory(String path) throws SonicFSException
    {
        try
        {
            m_dfs.createFolder(path, true);
            return SonicFSFile.createDirectory(path);
        }
        catch (Exception e)
        {
            throw new SonicFSException("Failed to create directory '" + path + "' - " + e.getMessage(), e);
        }
    }

    /**
     * Joins the base folder's full name and the new name with '/'. For example, base `/a` and name
     * `b` give `/a/b`. A base that is a file is rejected before the service is called.
     */
    public SonicFSFile createDirectory(SonicFSFile baseFolder, String newSubFolderName) throws SonicFSException
    {

    	if (!baseFolder.isDirectory())
    		throw new SonicFSException("Failed to create folder : baseFolder is not a folder");    	
    	
    	SonicFSFile newFolder = SonicFSFile.createDirectory(baseFolder.getFullName() + "/" + newSubFolderName);
        
        try
        {
            m_dfs.createFolder(newFolder.getFullName(), true);
            return newFolder;
        }
        catch (Exception e)
        {
            throw new SonicFSException("Failed to create directory '" + newFolder + "' - " + e.getMessage(), e);
        }
    }






    /**
     * Creates each ancestor in turn. For example, "/a/b/c" gives the calls "/a", "/a/b", then
     * "/a/b/c". `StringTokenizer` skips empty tokens, so "//a//b" behaves like "/a/b". The first
     * failing level stops the walk, and the levels already created stay in place.
     */
    public void createDirectoryPath(String path) throws SonicFSException
    {
        try {
            StringTokenizer st = new StringTokenizer(path, separator);
            StringBuffer buffer = new StringBuffer();
            while (st.hasMoreTokens()) {
                buffer.append(separator).append(st.nextToken());
                m_dfs.createFolder(buffer.toString(), true);
            }
        } catch(Exception e){
            throw new SonicFSException("Failed to create directory path '" + path + "' - " + e.getMessage(), e);
        }
    }

    /**
     * Delegates directly to the service; this method itself does no recursive deletion.
     */
    public void deleteDirectory(String path) throws SonicFSException
    {
        try
        {
            m_dfs.deleteFolder(path);
        }
        catch (Exception e)
        {
            throw new SonicFSException("Failed to delete directory '" + path + "' - " + e.getMessage(), e);
        }
    }

    /**
     * Deletes depth first. The tagged files directly in the folder go in one transaction, then
     * each subfolder is handled the same way, and the now-empty folder is removed last. That order
     * keeps each folder empty by the time it is deleted.
     */
    public void deleteDirectoryPath(String path) throws SonicFSException
    {

        try
        {
            Map[] maps = m_dfs.listFSElements(path);
            IDSTransaction txn = m_dfs.createTransaction();
            for (int i = 0; i < maps.length; i++)
            {
                String name = getValidFileName(maps[i]);
                if (name != null)
                    txn.addDeleteElement(name);
            }
            m_dfs.executeTransaction(txn);

            // recurse into the subfolders
            maps = m_dfs.listFolders(path);
            for (int i = 0; i < maps.length; i++)
            {
                String name = (String)maps[i].get("_FOLDER_NAME");
                // The service's full folder name is passed straight to the recursive call.
                deleteDirectoryPath(name);
            }
           
            m_dfs.deleteFolder(path);
        }
        catch (Exception e)
        {
            throw new SonicFSException("Failed to delete directory path '" + path + "' - " + e.getMessage(), e);
        }
    }

    /**
     * Rejects null paths, renaming the root and renaming a path to itself before calling the
     * service. The comparison is exact, so "/a" and "/a/" are treated as different paths.
     */
    public void rename(String oldPath, String newPath) throws SonicFSException
    {
        if (oldPath == null)
            throw new SonicFSException("Cannot rename( " + ">>> null <<<" +", " + newPath + ")");
        else if (newPath == null)
            throw new SonicFSException("Cannot rename(" + oldPath + ", >>> null <<<)");
        else if (oldPath.equals(getRoot()))
            throw new SonicFSException("Cannot rename the root folder");
        else if (oldPath.equals(newPath))
            throw new SonicFSException("Cannot rename : oldPath and newPath are identical");
        else {
            try {
                m_dfs.rename(oldPath, newPath);
            } catch (Exception e) {
                throw new SonicFSException("Failed to rename '" + oldPath + "' to '" + newPath + "' - " + e.getMessage(), e);
            }
        }
    }

    /**
     * Renames the file within its parent folder. The new name is appended to the parent path,
     * with a "/" inserted when the new name does not already start with one.
     *  
     * @param oldFile
     * @param newName 
     * @throws SonicFSException
     */
    public SonicFSFile rename(SonicFSFile oldFile, String newName) throws SonicFSException
    {
        if (oldFile == null)
            throw new SonicFSException("Cannot rename( " + ">>> null <<<" +", " + newName + ")");
        else if (newName == null)
            throw new SonicFSException("Cannot rename(" + oldFile + ", >>> null <<<)");
        else if (oldFile.equals(getRootFile()))
            throw new SonicFSException("Cannot rename the root folder");
        else {
            // The new path is built from the parent's name. For example, with parent `/docs`,
            // "x.txt" gives `/docs/x.txt`, and "/x.txt" gives the same path because no extra slash
            // is added.
            StringBuilder newFullPath = new StringBuilder(oldFile.getParent());
            if (!newName.startsWith("/")) {
                newFullPath.append("/");
            } 

            newFullPath.append(newName);
            // A directory object is built here only to normalise the new path through
            // `SonicFSFile`; it does not create anything in the service.
            SonicFSFile newFile = SonicFSFile.createDirectory(newFullPath.toString());

            rename(oldFile.getFullName(), newFile.getFullName());
            // For a renamed file the details are re-read from the service, so the returned object
            // carries the element's attributes.
            return oldFile.isDirectory() ? newFile : getDetails(newFullPath.toString());
        }
    }

    /**
     * `getFileDetails` fails first for missing paths and folders, so the blob is requested only
     * for real files. A file with no blob yields null rather than an empty stream.
     */
    public InputStream getInputStream(String path) throws SonicFSException
    {
        getFileDetails(path);

        IBlob blob;
        try
        {
            blob = m_dfs.getFSBlob(path, false);
        }
        catch (DirectoryServiceException e)
        {
            throw new SonicFSException("Failed to read input stream '" + path + "' - " + e.getMessage(), e);
        }
        
        if (blob == null)
            return null;
        else
            return blob.getBlobStream();
    }

    /**
     * Bytes are decoded with the platform default charset by `ByteArrayOutputStream.toString()`.
     * Null means the file exists but has no blob.
     */
    public String getContent(String path) throws SonicFSException
    {
        getFileDetails(path);

        ByteArrayOutputStream os = getBlobOutputStream(path);
        if (os == null)
            return null;
        
        // Closing a `ByteArrayOutputStream` has no effect, so the empty catch below cannot hide a
        // lost read.
        String content = os.toString();
        
        try
        {
            os.close();
        }
        catch (Exception e)
        { /* never */
        }

        return content;
    }

    /**
     * Same path as `getContent`, but returns the raw bytes so no charset conversion takes place.
     */
    public byte[] getContentBytes(String path) throws SonicFSException
    {
        getFileDetails(path);

        ByteArrayOutputStream os = getBlobOutputStream(path);
        if (os == null)
            return null;
        
        byte[] content = os.toByteArray();
 
        try
        {
            os.close();
        }
        catch (Exception e)
        { /* never */
        }

        return content;
    }

    /**
     * Looks the element up with the flag set to true and then checks that it is a file. The
     * element's `doneUpdate` delta is passed to `detachFSBlob` before `deleteFSElement` runs.
     */
    public void deleteFile(String path) throws SonicFSException
    {
        try
        {
            IDirElement element = m_dfs.getFSElement(path, true);
            if (element == null)
                throw new Exception("The file '" + path + "' does not exist");
            else if (!element.getIdentity().getType().equals(FILE_TYPE))
                throw new Exception("'" + path + "' is not a valid file");

            // detach the content before removing the element
            m_dfs.detachFSBlob((IDeltaDirElement)element.doneUpdate());
            m_dfs.deleteFSElement(path);
            
        }
        catch (Exception e)
        {
            throw new SonicFSException("Failed to delete file '" + path + "' - " + e.getMessage(), e);
        }
    }

    /**
     * Opens the local file and streams it in with its length narrowed to an int. The stream is
     * closed in the finally block even when the create fails. An error while closing throws a new
     * exception, which replaces any error from the create.
     */
    public void createFile(String path, File file) throws SonicFSException
    {
        FileInputStream stream = null;
        try
        {
            stream = new FileInputStream(file);
        }
        catch (Exception ex)
        {
            throw new SonicFSException("Unable to create file stream for " + file + ": " + ex.toString(), ex);
        }

        try
        {
            createFile(path, stream, (int)file.length());
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException ioE)
            {
                throw new SonicFSException("Unable to close file stream " + file + ": " + ioE, ioE);
            }
        }
    }

    /**
     * Converts the text with the platform default charset.
     */
    public void createFile(String path, String content) throws SonicFSException
    {
        createFile(path, content.getBytes());
    }

    /**
     * Null content creates a file element with size 0 and no attached blob.
     */
    public void createFile(String path, byte[] content) throws SonicFSException
    {
        if (content != null)
            createFile(path, new ByteArrayInputStream(content), content.length);
        else
            createFile(path, (InputStream)null, 0);
    }

    /**
     * Creates the file element with creation time, creator, last-modified time, size, empty
     * permissions and `HIDDEN=false`. When content is given, the blob is attached; when the stream
     * is null, the element is created bare. The tool attribute `TYPE=MF_FILE` is set in the same
     * transaction, so all of this is committed by one `executeTransaction`.
     */
    public void createFile(String path, InputStream stream, int size) throws SonicFSException
    {
        try
        {
            HashMap meta = m_dfs.getMetaAttributes(path);
            // Any existing entry at the path, folder or element, blocks creation; nothing is
            // overwritten.
            if (meta != null)
            {
                if (meta.get("_FOLDER_NAME") != null)
                    throw new Exception("A folder called '" + path + "' already exists");
                else
                    throw new Exception("'" + path + "' already exists");
            }

            // The element type must be `FILE_TYPE` because every type check in this class compares
            // against it.
            IDirElement element = ElementFactory.createElement(path, FILE_TYPE, "100");
            String user = m_user != null ? m_user : "";
            // Creation and last-modified time get the same value, so a new file reports identical
            // timestamps.
            Long timeNow = new Long(System.currentTimeMillis());
            IAttributeSet set = element.getAttributes();
            set.setLongAttribute(CREATION_TIME, timeNow);
            set.setStringAttribute(CREATED_BY, user);
            set.setLongAttribute(LAST_MODIFIED_TIME, timeNow);
            set.setIntegerAttribute(SIZE, new Integer(size));
            set.setStringAttribute(PERMISSIONS, "");
            set.setBooleanAttribute(HIDDEN, Boolean.FALSE);
            
            IDSTransaction txn = m_dfs.createTransaction();
            if (stream != null)
                txn.addAttachBlob(element.doneUpdate(), stream);
            else
                txn.addCreateElement(element);
            
            // set tool metadata
            meta = new HashMap();
            meta.put(TOOL_ATTRIBUTES, "TYPE=" + FILE_TYPE);
            // This tag is what `getValidFileName` searches for, so without it the file would be
            // missing from the recursive and folder listings and from `deleteDirectoryPath`.
            txn.addSetAttributes(path, meta);
            
            m_dfs.executeTransaction(txn);
        }
        catch (Exception e)
        {
        		throw new SonicFSException("Failed to create file - " + e.getMessage(), e);
        }
    }

    /**
     * File-based update. The length is narrowed to an int and the stream is closed in the finally
     * block; a close error replaces any update error.
     */
    public void updateFile(String path, File file, boolean create) throws SonicFSException
    {
        FileInputStream stream = null;
        try
        {
            stream = new FileInputStream(file);
        }
        catch (Exception ex)
        {
            throw new SonicFSException("Unable to create a atream for the new file from " + file + ": " + ex.toString(), ex);
        }

        try
        {
            updateFile(path, stream, create, (int)file.length());
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (IOException ioE)
            {
                throw new SonicFSException("Unable to close stream " + file + ": " + ioE.toString(), ioE);
            }
        }
    }

    /**
     * Converts the text with the platform default charset before updating.
     */
    public void updateFile(String path, String content, boolean create) throws SonicFSException
    {
        updateFile(path, content.getBytes(), create);
    }

    public void updateFile(String path, byte[] content, boolean create) throws SonicFSException
    {
        if (content == null)
            updateFile(path, (InputStream)null, create, 0);
        else
            updateFile(path, new ByteArrayInputStream(content), create, content.length);
    }

    /**
     * An existing `MF_FILE` element gets a new last-modified time and size, and its blob is
     * attached again in one transaction. A missing path is created through `createFile` only when
     * `create` is true; otherwise it fails. A path whose element has another type is always
     * refused.
     */
    public void updateFile(String path, InputStream stream, boolean create, int size) throws SonicFSException
    {
        try
        {
            IDirElement element = m_dfs.getFSElement(path, true);
            if (element != null)
            {
                if (!element.getIdentity().getType().equals(FILE_TYPE))
                    throw new Exception("'" + path + "' is not a valid file");
            }
            else if (!create)
            {
                throw new Exception("'" + path + "' doesn't exist");
            }

            if (element == null && create)
            {
                // The new file goes through `createFile`, which sets the full attribute set and
                // the `TYPE=MF_FILE` tag.
                createFile(path, stream, size);
            }
            else
            {
                // update the last modified & size meta
                Long timeNow = new Long(System.currentTimeMillis());
                // The creation time and the creator are not touched, so they keep their original
                // values.
                IAttributeSet set = element.getAttributes();
                set.setLongAttribute(LAST_MODIFIED_TIME, timeNow);
                set.setIntegerAttribute(SIZE, new Integer(size));
                
                IDSTransaction txn = m_dfs.createTransaction();
                txn.addAttachBlob(element.doneUpdate(), stream);
    
                m_dfs.executeTransaction(txn);
            }
        }
        catch (Exception e)
        {
            throw new SonicFSException("Failed to update file - " + e.getMessage(), e);
        }
    }

    /**
     * Copies local files into the directory service. A single file lands directly under `dsPath`.
     * A folder is copied with its own name as the top level, so `/tmp/docs/x/y.txt` imported to
     * `/in` ends up under the canonical form of `/in` followed by `docs/x/y.txt`. Missing target
     * folders are created on the way, and existing target files are replaced.
     */
    public void importFiles(String fsPath, String dsPath) throws SonicFSException
    {
        try
        {
            if (fsPath == null || fsPath.length() < 1 || dsPath == null || dsPath.length() < 1)
                throw new SonicFSException("importFiles bad parameter(s) - fsPath and dsPath must be passed");
    
            // For the local root, each top-level entry is imported on its own first.
            if (fsPath.equals("/"))
            {
                String[] subList = new File(fsPath).list();
                for (int i = 0; i < subList.length; i++)
                    importFiles("/" + subList[i], dsPath);
            }
    
            File fsFile = new File(fsPath);
            if (!fsFile.exists())
                throw new SonicFSException("\"" + fsFile.getAbsolutePath() + "\" does not exist");
            if (fsFile.isFile())
            {
                createPath(dsPath);
                // When the target is "/", no extra slash is inserted. For example, "a.txt" goes to
                // "/a.txt", while with `/in` it goes to "/in/a.txt".
                createFile(dsPath + (dsPath.equals("/") ? "" : "/") + fsFile.getName(), fsFile);
            }
            else
            {
                // Paths are relative to the parent of the imported folder and start with that
                // folder's name, e.g. "docs/x/y.txt".
                ArrayList<String> files = listFiles(fsFile.getAbsolutePath());
                for (int i = 0; i < files.size(); i++)
                {
                    String dsFilePath = SonicFSFile.getCanonicalDirPath(dsPath) + files.get(i);
                    File fsFilePath = new File(fsFile.getParent(), files.get(i));
                    SonicFSFile dsFile = null;
                    try
                    {
                        // A lookup failure is treated as "nothing there yet", and the import goes
                        // on to create the file.
                        dsFile = getDetails(dsFilePath);
                    }
                    catch (Exception e)
                    {}
                    if (dsFile != null)
                    {
                        if (dsFile.isFile())
                        {
                            // An existing file is deleted and recreated instead of updated, so it
                            // gets fresh creation attributes.
                            deleteFile(dsFilePath);
                        }
                        else
                        {
                            throw new SonicFSException("Cannot import \"" + fsFilePath.getAbsolutePath() + "\" since \"" + dsFilePath + "\" is a folder");
                        }
                    }
                    createPath(new SonicFSFile(dsFilePath).getParent());
                    createFile(dsFilePath, fsFilePath);                    
                }
            }
        }
        catch (Exception e)
        {
            // Errors that are already `SonicFSException`s pass through unchanged; any other error
            // is wrapped with its `toString` as the message.
            if (e instanceof SonicFSException) {
                throw (SonicFSException) e;
            }
            throw new SonicFSException(e.toString(), e);
        }
    }

    /**
     * Removes a file, or a folder tree depth first. Each listed child is deleted through this
     * method before the folder itself, so `deleteDirectory` always sees an empty folder.
     */
    public void deleteFiles(String path) throws SonicFSException
    {
        String canonicalPath = SonicFSFile.getCanonicalDirPath(path);
        SonicFSFile file = getDetails(canonicalPath);
        if (file.isFile())
        {
            deleteFile(canonicalPath);
        }
        else
        {
            SonicFSFile[] list = listDetails(canonicalPath);
            for (int i = 0; i < list.length; i++)
            {
                deleteFiles(list[i].getFullName());
            }
            deleteDirectory(canonicalPath);
        }
    }

    /**
     * Asks the service for one blob covering the named files and returns its stream, or null when
     * the service returns none.
     */
    public InputStream getFiles(String[] fileNames) throws SonicFSException {
       
        try {
            IBlob zipBlob = m_dfs.getFiles(fileNames);
            if (zipBlob == null) {
                return null;
            }
            return zipBlob.getBlobStream();
        } catch (DirectoryServiceException dirE) {
            throw new SonicFSException("SonicFSFileSystem.getFiles error ", dirE);
        }
    }
    
    /**
     * Same as the array form, but the service picks the files by path, recursion and extension.
     */
    public InputStream getFiles(String path, boolean recurse, String extension) throws SonicFSException {
       
        try {
            IBlob zipBlob = m_dfs.getFiles(path, recurse, extension);
            if (zipBlob == null) {
                return null;
            }
            return zipBlob.getBlobStream();
        } catch (DirectoryServiceException dirE) {
            throw new SonicFSException("SonicFSFileSystem.getFiles error ", dirE);
        }

    }
    
    /**
     * Ensures that a service folder exists. The recursion first climbs to the nearest existing
     * ancestor and then creates the levels on the way back down. For example, with only "/a"
     * present, "/a/b/c" leads to the creation of "/a/b" and then "/a/b/c". If the path exists as a
     * file, the method throws.
     */
    private void createPath(String dsPath) throws Exception
    {
        SonicFSFile dsDir = null;
        try
        {
            // A lookup error counts as "missing", so the recursion goes on to the parent.
            dsDir = getDetails(dsPath);
        }
        catch (Exception e)
        {}
        if (dsDir != null)
        {
            if (!dsDir.isDirectory())
                throw new Exception("Cannot create the \"" + dsPath + "\" folder");
            return;
        }

        createPath(new SonicFSFile(dsPath).getParent());
        createDirectory(dsPath);
    }

    /**
     * Returns every regular file below the directory as paths relative to its parent, each
     * beginning with the directory's own name.
     */
    private static ArrayList<String> listFiles(String dirPath) throws Exception
    {
        File directory = new File(dirPath);
        if (!directory.exists() || !directory.isDirectory())
            throw new Exception("\"" + dirPath + "\" is not a directory");
        ArrayList<String> resultList = new ArrayList<String>();
        listFiles(directory.getParent(), directory.getName(), resultList);
        return resultList;
    }

    /**
     * Goes down through subdirectories and adds the relative path of each non-directory it
     * reaches; empty directories add nothing.
     */
    private static void listFiles(String rootPath, String currentPath, ArrayList<String> fileList)
    {
        File currentFile = new File(new File(rootPath), currentPath);
        if (currentFile.isDirectory())
        {
            String[] list = currentFile.list();
            for (int i = 0; i < list.length; i++)
            {
                listFiles(rootPath, currentPath + "/" + list[i], fileList);
            }
        }
        else
        {
            fileList.add(currentPath);
        }
    }

    /**
     * Reads the whole blob into memory in 1024-byte chunks. A missing blob gives null, while a
     * blob with no stream gives an empty buffer, so callers can tell "no blob" from "empty".
     */
    private ByteArrayOutputStream getBlobOutputStream(String path) throws SonicFSException
    {
        try
        {
            IBlob blob = m_dfs.getFSBlob(path, false);
            if (blob == null)
                return null;

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            InputStream is = blob.getBlobStream();
            if (is == null) {
                return os;
            }
            
            byte[] buffer = new byte[1024];
            int avail;
            while ((avail = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, avail);
            }
            is.close();
            return os;
        }
        catch (Exception e)
        {
            throw new SonicFSException("Failed to read input stream '" + path + "' - " + e.getMessage(), e);
        }

    }

    //////////////////////////////////////////
    // Private Interface
    /////////////////////////////////////////

    private boolean isRealFolder(Map map)
    {
        try
        {
            Map res = Util.splitToolMetaAttributes(map);
            return !(res.containsKey("_FOLDER_NAME") && res.containsKey("TYPE"));
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /*
     * remove those in "folders" that start with an entry of "toRemove"
     * 
     * if e.g. folders = a/b/c/f
     *             a/b/c
     *             a/b/d
     *             a/b/f
     *      toRemove = a/b/c
     *             
     * result = a/b/d 
     *          a/b/f
     *            
     *            
     * and if toRemove = just a/b
     *             
     * result = <empty>
     */
    private <T> List<T> removeDanglingSubFolders( List<T> folders, List<String> toRemove )
    {
        Iterator<String> i = toRemove.iterator();
        while (i.hasNext()) 
        {
            String delFolder = i.next();
            Iterator<T> j = folders.iterator();
            while (j.hasNext())
            {
                T aFolder = j.next();
                if (aFolder instanceof String)
                {
                    if (((String)aFolder).startsWith(delFolder))
                        j.remove();
                }
                else if (aFolder instanceof SonicFSFile)
                {
                    if (((SonicFSFile)aFolder).getFullName().startsWith(delFolder))
                        j.remove();
                }
            }
        }  
        return folders;
    }

    
    /**
     * Returns the element name only when the map has an element identity and its tool attribute
     * contains `TYPE=MF_FILE`, the tag written by `createFile`. Folders and untagged elements give
     * null.
     */
    private String getValidFileName(Map map)
    {
        String ret = null;
        IElementIdentity id = (IElementIdentity)map.get("_ELEMENT_IDENTITY");
        if (id != null)
        {
            String tool = (String)map.get(TOOL_ATTRIBUTES);
            // A substring test, so the tag is found anywhere within the tool attribute text.
            if (tool != null && tool.indexOf("TYPE=" + FILE_TYPE) != -1)
            {
                ret = id.getName();
            }
        }
        return ret;
    }

    
    /**
     * Orders entries by full name with `String.compareTo`; if either name is null it returns -1.
     */
    private static class AlphaComparator implements Comparator<SonicFSFile>
    {
        public int compare(SonicFSFile o1, SonicFSFile o2)
        {
            if (o1 instanceof SonicFSFile && o2 instanceof SonicFSFile)
            {
                String name1 = o1.getFullName();
                String name2 = o2.getFullName();
                if (name1 != null && name2 != null)
                    return name1.compareTo(name2);
            }
            return -1;
        }
    }
 

    
    /**
     * Connects a JMS connector to a local broker and imports a local archive folder into domain
     * `Domain1`. The user is null, so the imported files get an empty `CREATED_BY`.
     */
    public static void main(String[]args) throws Exception
    {
        Hashtable<String, String> env = new Hashtable<String, String>();
        String connection = "tcp://localhost:2506";
        
        env.put("ConnectionURLs", connection);
        JMSConnectorAddress address = new JMSConnectorAddress(env);
        JMSConnectorClient connector = new JMSConnectorClient();
        connector.connect(address);
        new SonicFSFileSystem(connector, "Domain1", null).importFiles("C:/test/Archives", "/Archives8.0");        
    }
    
    /**
     * Path separator used by `createDirectoryPath` and appended to folder names in the recursive
     * listing.
     */
    public static final char separatorChar = '/';

    public static final String separator = "/";

}
