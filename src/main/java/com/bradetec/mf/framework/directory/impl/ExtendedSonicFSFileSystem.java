package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mx.config.util.SonicFSFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The file-system view (folders, and MF_FILE elements with blobs) of a directory service used
 * in-process, for the directory service's own folder checks and copies.
 */
public final class ExtendedSonicFSFileSystem
{
    private static final String FILE_TYPE = "MF_FILE";

    private final IDirectoryService m_ds;
    private final String m_user;
    private final File m_domainDir;

    /**
     * @param ds the directory service
     * @param user the user the copies are made for, or null
     * @param domainDir the domain directory of the service, or null
     */
    public ExtendedSonicFSFileSystem(IDirectoryService ds, String user, File domainDir)
    {
        m_ds = ds;
        m_user = user;
        m_domainDir = domainDir;
    }

    /** The path without a trailing '/' (the root stays "/"). */
    public String getCanonical(String path)
    {
        if (path == null || path.length() == 0)
            return "/";
        // Null or empty means the root. Only one trailing '/' is dropped: "/a//" becomes "/a/".
        if (path.length() > 1 && path.endsWith("/"))
            return path.substring(0, path.length() - 1);
        return path;
    }

    /** The folder holding the path ("/" for a top-level one). */
    public String getParent(String path)
    {
        String canonical = getCanonical(path);
        int slash = canonical.lastIndexOf('/');
        // For "/a/b" this is "/a"; for "/a", and for a path without any '/', it is "/".
        return slash <= 0 ? "/" : canonical.substring(0, slash);
    }

    /**
     * The folder or file at the path and, for a folder, every folder and file under it (depth
     * first, each folder before its content).
     */
    public SonicFSFile[] deepListDetails(String path) throws DirectoryServiceException
    {
        ArrayList list = new ArrayList();
        deepList(getCanonical(path), list);
        return (SonicFSFile[])list.toArray(new SonicFSFile[list.size()]);
    }

    private void deepList(String path, ArrayList list) throws DirectoryServiceException
    {
        SonicFSFile file = getFileDetails(path);
        // A path that does not exist adds nothing rather than failing.
        if (file == null)
            return;
        list.add(file);
        if (!file.isDirectory())
            return;
        HashMap[] children = m_ds.listFSAll(path);
        for (int i = 0; i < children.length; i++)
        {
            Object folderName = children[i].get("_FOLDER_NAME");
            IElementIdentity id = (IElementIdentity)children[i].get("_ELEMENT_IDENTITY");
            // Folder names are canonicalized before taking the base name so a trailing '/' does
            // not give an empty one. Elements that are not MF_FILE are left out.
            if (folderName != null)
                deepList(child(path, baseName(getCanonical(folderName.toString()))), list);
            else if (id != null && FILE_TYPE.equals(id.getType()))
                deepList(child(path, baseName(id.getName())), list);
        }
    }

    /** The folder or file at the path, or null when there is none. */
    public SonicFSFile getFileDetails(String path) throws DirectoryServiceException
    {
        // The root always exists and is not looked up in the service.
        if (path.equals("/"))
            return SonicFSFile.createDirectory("/");
        HashMap meta = m_ds.getMetaAttributes(path);
        // No meta attributes means nothing is at the path; an empty map or a folder name marks a
        // folder.
        if (meta == null)
            return null;
        if (meta.isEmpty() || meta.get("_FOLDER_NAME") != null)
            return SonicFSFile.createDirectory(path);
        if (meta.get("_ELEMENT_IDENTITY") == null)
            return null;
        IDirElement element = m_ds.getFSElement(path, false);
        // Elements of any other type are not files.
        if (element == null || !FILE_TYPE.equals(element.getIdentity().getType()))
            return null;
        return SonicFSFile.createFile(element);
    }

    /**
     * Copies a file, or a folder with everything in it, to the target path. A folder is copied
     * into the target folder under its own name.
     */
    public void copyFiles(String srcPath, String trgtPath) throws DirectoryServiceException
    {
        srcPath = getCanonical(srcPath);
        trgtPath = getCanonical(trgtPath);
        SonicFSFile src = getFileDetails(srcPath);
        if (src == null)
            throw new DirectoryServiceException("\"" + srcPath + "\" does not exist");
        if (src.isFile())
        {
            SonicFSFile target = getFileDetails(trgtPath);
            // When the target is an existing folder the file goes into it under its own name;
            // otherwise the target is the new file's path.
            if (target != null && target.isDirectory())
                trgtPath = child(trgtPath, baseName(srcPath));
            m_ds.cloneFSBlob(srcPath, trgtPath);
            return;
        }
        // Refuses the folder itself or anything below it. Appending '/' keeps "/ab" from counting
        // as inside "/a"; with the root as source every target is refused.
        if (trgtPath.equals(srcPath) || trgtPath.startsWith(child(srcPath, "")))
            throw new DirectoryServiceException("Cannot copy \"" + srcPath + "\" into itself");
        // For example "/a/b" copied to "/c" becomes "/c/b".
        String folder = child(trgtPath, baseName(srcPath));
        copyFolder(srcPath, folder);
    }

    private void copyFolder(String srcFolder, String trgtFolder) throws DirectoryServiceException
    {
        // An existing target folder is accepted, so the copy merges into it.
        m_ds.createFolder(trgtFolder, true);
        HashMap[] children = m_ds.listFSAll(srcFolder);
        for (int i = 0; i < children.length; i++)
        {
            Object folderName = children[i].get("_FOLDER_NAME");
            IElementIdentity id = (IElementIdentity)children[i].get("_ELEMENT_IDENTITY");
            if (folderName != null)
            {
                String name = baseName(getCanonical(folderName.toString()));
                copyFolder(child(srcFolder, name), child(trgtFolder, name));
            }
            else if (id != null)
            {
                String name = baseName(id.getName());
                // MF_FILE elements are copied with their blob; any other element is cloned as an
                // element.
                if (FILE_TYPE.equals(id.getType()))
                    m_ds.cloneFSBlob(child(srcFolder, name), child(trgtFolder, name));
                else
                    m_ds.cloneFSElement(child(srcFolder, name), child(trgtFolder, name));
            }
        }
    }

    private static String baseName(String path)
    {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String child(String folder, String name)
    {
        // The root is special-cased so no "//" appears.
        return folder.equals("/") ? "/" + name : folder + "/" + name;
    }
}
