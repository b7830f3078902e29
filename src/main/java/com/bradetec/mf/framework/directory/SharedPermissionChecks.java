package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.IPermissionsManager;

import java.util.HashMap;

/**
 * Permission checks for directory operations.  The constructor takes in a
 * IDirectoryService which should be an implementation specific to the
 * directory service being used.
 */
public class SharedPermissionChecks
{
    /**
     * With a null context there is no permissions manager, so every check in this class silently
     * passes.
     */
    public SharedPermissionChecks(IFrameworkComponentContext context,
                                  IDirectoryService ds)
    {
        if (context != null)
            m_manager = context.getPermissionsManager();
        m_ds = ds;
        m_context = context;
    }
    
    /**
     * This should be called whenever doing a generic
     * update to a single FS element.
     */
    public void updateFSElementCheck(String elementName) throws DirectoryServiceException
    {
        // The match is exact; a domain descriptor under any other folder falls through to the
        // ordinary element write check.
        if (elementName.equals(DOMAIN_LOGICAL_NAME))
        {
            // An update to the domain descriptor is checked against the
            // domain root.
            configurePermissionCheck(DSComponent.MF_DIR_SEPARATOR_STRING, 
                                     false,
                                     4);
        }
        else
        {
            // For anything else an update just needs write access on the
            // element.
            configurePermissionWriteCheck(elementName);
        }
    }
    
    /**
     * This should be called for any action that changes meta
     * attributes for a folder or element.
     */
    public void setMetaAttributesCheck(String path) throws DirectoryServiceException
    {
        String parentPath = "";
        // to set meta attributes for either a file or a folder
        // you need write access on the parent folder - which
        // is the folder containing the folder/file
        try
        {
            // get the parent logical path for the file/folder
            EntityName eName = new EntityName(path);
            parentPath = eName.getParent();
            // A trailing separator marks the parent as a folder for the permission lookup; a root
            // parent that already ends in "/" is not doubled.
            if ( !(parentPath.endsWith(DSComponent.MF_DIR_SEPARATOR_STRING)))
                parentPath += DSComponent.MF_DIR_SEPARATOR_STRING;
        }
        catch(Exception e)
        {
            throw new DirectoryServiceException("Unable to check permissions for path " + path + ": " + e.toString());
        }
        // check that the user has write access on the parent
        // folder.
        configurePermissionWriteCheck(parentPath);
    }
    
    /**
     * This should be called for any action that would create new elements
     * in the roto directory (i.e. create element, set metadata, set fs element).
     */
        public void createFSElementsCheck(IDirElement[] elements) throws DirectoryServiceException
    {
        for (int i=0; i< elements.length; i++)
        {
            String elName = elements[i].getIdentity().getName();
            // get the entity name and then get the file path
            // the special elements _Default, _MFDomainDescriptor, _MQPolicyDescriptor
            // are checked against the folder above their parent folder.
            EntityName elEName;
            try 
            {
                elEName = new EntityName(elName);
            } 
            catch (Exception e) 
            {
                throw new DirectoryServiceException("Unable to check permissions while creating elements: " + e.toString());
            }
            String parentFolder = elEName.getParent();
            // check for special elements
            if (	 (elName.endsWith("_Default")) || 
                     (elName.endsWith("_MFDomainDescriptor")) ||
                     (elName.endsWith("_MQPolicyDescriptor"))     )
            {
                try
                {
                    EntityName parentEName = new EntityName(parentFolder);
                    // The check moves up one more level: "/f/g/_Default" is checked against "/f/"
                    // instead of "/f/g/".
                    parentFolder = parentEName.getParent();
                } 
                catch (Exception e) 
                {
                    throw new DirectoryServiceException("Unable to check permissions while creating elements: " + e.toString());
                }
            }
            // Root stays "/" while other folders get a trailing "/", so "/a" becomes "/a/" and is
            // treated as a folder.
            if (!parentFolder.equals("/"))
                parentFolder += '/';
            configurePermissionWriteCheck(parentFolder);
        }
    }
    
    /**
     * This should be called for any action that would create new folders in
     * the roto directory (i.e. create folder, create path).
     */
    public void createFolderCheck(String folderPath, boolean existingOk) throws DirectoryServiceException
    {
        EntityName folderPathEName = null;
        // when creating a folder the user either needs write access
        // to the parent folder or read access to this folder (if it
        // already exists and we're checking for that) - test here
        // to handle the second case first
        // ... we do this by calling "getMetaAttributes" on the folder to see
        // if it exists or not
        HashMap test = m_ds.getMetaAttributes(folderPath);
        // Read access on an existing folder is accepted only when the caller allows it; otherwise
        // write access on the parent is required even when the folder exists.
        if (test != null && (existingOk))
        {
            // the folder exists - to create an appropriate filesystem path
            // to call configurePermissionCheck we need to make sure that we
            // know that we're dealing with a folder so append the folder
            // separator to the path name if necessary
            String folderName = folderPath;
            if (!folderName.endsWith(DSComponent.MF_DIR_SEPARATOR_STRING))
                folderName += DSComponent.MF_DIR_SEPARATOR_STRING;
            // then make the check for access
            configurePermissionReadCheck(folderName);
        }
        else
        {
            // the folder either does not exist or adding a new folder
            // to an existing path is not okay so only a check on the
            // parent folder can be made
            String parentFolder = "";
            // get the parent folder's logical path
            try
            {
                folderPathEName = new EntityName(folderPath);
                parentFolder = folderPathEName.getParent();
            }
            catch (ConfigException e)
            {
                throw new DirectoryServiceException("Error while checking permissions to createFolder: " + e.toString());
            }
            if (!parentFolder.equals("/"))
                parentFolder += '/';
            configurePermissionWriteCheck(parentFolder);
        }
    }
    
    /**
     * This should be called before deleting any folders in the roto directory.
     */
    public void deleteFolderCheck(String folderPath) throws DirectoryServiceException
    {
        // If the folder is the hierarchical path itself, delete permission on
        // it is required; if it is a member of a hierarchical path, write
        // permission on the hierarchical path is required; otherwise delete
        // permission on the folder is required.
        String checkFolder = (folderPath.endsWith("/") ? folderPath : folderPath + '/');
        String hierarchicalPath = m_ds.getHierarchicalPath(folderPath);
        if (hierarchicalPath != null)
        {
            // The comparison accepts folderPath with or without a trailing "/", so the same folder
            // always takes the delete branch.
            if (hierarchicalPath.equals(folderPath) || checkFolder.equals(hierarchicalPath) ||
                checkFolder.equals(hierarchicalPath + '/'))
            {
                // we have the same path
                configurePermissionDeleteCheck(hierarchicalPath);
            }
            else
            {
                // we're deleting a member folder of the hierarchical path
                configurePermissionWriteCheck(hierarchicalPath);
            }
        }
        else
        {
            // this folder is not part of a hierarchical path so we'll
            // require delete access
            configurePermissionDeleteCheck(checkFolder);
        }
    }

    /**
     * This should be called whenever attaching a new FS BLOB to an existing file
     * in the roto directory.
     */
    public void attachFSBlobCheck(String blobName) throws DirectoryServiceException
    {
        // attach blob requires write access on the FS element
        configurePermissionWriteCheck(blobName);
    }

    /**
     * This should be called whenever appending data to an existing file system
     * BLOB in the roto directory.
     */
    public void appendFSBlobCheck(String blobName) throws DirectoryServiceException
    {
        // append blob requires write access to the FS element
        configurePermissionWriteCheck(blobName);
    }
    
    /**
     * This should be called whenever subclassing an existing element.
     */
    public void subclassFSElementCheck(String superClassName, String newElementName) throws DirectoryServiceException
    {
        // subclass.. need read access on superclass and write on new element's parent dir
        configurePermissionReadCheck(superClassName);
        EntityName newEName;
        try 
        { 
            newEName = new EntityName(newElementName); 
        } 
        catch (Exception e) 
        { 
            throw new DirectoryServiceException("Unable to check permissions while subclassing " + superClassName + e.toString()); 
        }
        String parent = newEName.getParent();
        if (!parent.equals("/"))
            parent += '/';
        configurePermissionWriteCheck(parent);
    }
    
    /**
     * This should be called before cloning an existing element in the roto space.
     */
    public void cloneFSElementCheck(String elementPath, String newElementPath) throws DirectoryServiceException
    {
        // clone. need read access on original element and write on new elements parent dir
        configurePermissionReadCheck(elementPath);
        EntityName newEName;
        // The exception message joins the path and the exception text directly, with no separator
        // between them.
        try { newEName = new EntityName(newElementPath); } catch (Exception e) { throw new DirectoryServiceException("Unable to check permissions while cloning " + elementPath + e.toString()); }
        String parent = newEName.getParent();
        if (!parent.equals("/"))
            parent += '/';
        configurePermissionWriteCheck(parent);
    }
    
    /**
     * This should be called whenever deleting an element in the roto directory.
     */
    public void deleteFSElementCheck(String elementName)  throws DirectoryServiceException
    {
        // delete element
        // if this element is contained within a hierarchical node then 
        // we need to deal with that
        String hierarchicalPath = m_ds.getHierarchicalPath(elementName);
        // An element that is itself the hierarchical path needs delete access, while one merely
        // inside the path needs write access on that path.
        if (  hierarchicalPath != null &&
            !(m_ds.isHierarchicalPath(elementName))  )
        {
            // this element is actually within a hierarchical path but does
            // not represent the hierarchical path->it's just a file within the
            // path, so write access on the hierarchical path is required
            configurePermissionWriteCheck(hierarchicalPath);
        }
        else
        {
            configurePermissionDeleteCheck(elementName);
        }
    }
    
    /**
     * This should be called whenever renaming an element in the roto directory.
     */
    public void renameCheck(String oldName, String newName) throws DirectoryServiceException
    {
        // if old and new are the same, it's okay and nothing needs to be checked
        if (oldName.equals(newName))
            return;

        // A move between folders needs write access on both the old and the new parent, even if
        // they are the same folder.
        EntityName oldEName, newEName;
        try 
        { 
            oldEName = new EntityName(oldName); 
            newEName = new EntityName(newName); 
        } 
        catch (ConfigException e) 
        { 
            throw new DirectoryServiceException(e.toString()); 
        }
        
        String oldParent = oldEName.getParent();
        if (!oldParent.equals("/"))
            oldParent += '/';
        String newParent = newEName.getParent();
        if (!newParent.equals("/"))
            newParent += '/';
        
        // first check to make sure that we have write access to both parent
        // folders to do a rename
        configurePermissionWriteCheck(oldParent);
        configurePermissionWriteCheck(newParent);
            
        // Now check to make sure that we have write access to the renamed element
        // if we're performing a rename (rather than a move) and the original path
        // is a file system path or part of a hierarchical path
        String oldLeaf = oldEName.getBaseName();
        String newLeaf = newEName.getBaseName();
        // Only a change of base name, a true rename, adds a check on the element itself; a pure
        // move relies on the parent checks alone.
        if (!oldLeaf.equals(newLeaf))
        {
            // we have a rename
            int type = m_ds.getNameSpaceType(oldName);
            // Type 3 and type 1 are namespace types as returned by getNameSpaceType; other types
            // get no extra check.
            if (type == 3)
            {
                // this is a file system element... make sure we can write to it
                configurePermissionWriteCheck(oldName);
            }
            else if (type == 1)
            {
                String hierarchicalPath = m_ds.getHierarchicalPath(oldName);
                // A member of a hierarchical path that is not the path itself gets no
                // element-level check on rename.
                if ((hierarchicalPath != null) && (hierarchicalPath.equals(oldName)))
                {
                    // this path is the hierarchical path itself since the
                    // full path matches that of the hierarchical path
                    configurePermissionWriteCheck(oldName);
                }
            }
        }
    }
    
    /**
     * This should be called whenever detaching a BLOB from a file in the roto directory.
     */
    public void detachFSBlobCheck(String blobName) throws DirectoryServiceException
    {
        // detach blob
        configurePermissionDeleteCheck(blobName);        
    }
    
    public void configurePermissionReadCheck(String path) throws DirectoryServiceException
    {
        // Permission codes: 1 read, 4 write, 16 delete, as passed to the permissions manager.
        configurePermissionCheck(path, true, 1);
    }
    
    public void configurePermissionWriteCheck(String path) throws DirectoryServiceException
    {
        configurePermissionCheck(path, true, 4);
    }
    
    public void configurePermissionDeleteCheck(String path) throws DirectoryServiceException
    {
        configurePermissionCheck(path, true, 16);
    }
    
    public void configurePermissionCheck(String path, boolean isLogical, int permission) 
        throws DirectoryServiceException
    {
        if (isPermissionsCheckingEnabled())
        {
            // the check is made on the permissions path of the given path
            m_manager.configurePermissionCheck(m_context, m_ds.getPermissionsPath(path), isLogical, permission);
        }
    }

    public boolean isPermissionsCheckingEnabled()
    {
        return ((m_manager != null) && (m_manager.isPermissionsCheckingEnabled()));        
    }    

    private IPermissionsManager m_manager;
    private IDirectoryService m_ds;
    private IFrameworkComponentContext m_context;
    private static String DOMAIN_LOGICAL_NAME = "/_Default";
}
