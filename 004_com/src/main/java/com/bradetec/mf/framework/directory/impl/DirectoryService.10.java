package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDSHandler;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.IReplaceRef;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.view.ViewException;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mx.util.IEmptyArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectoryService
        implements IDirectoryService, IPersistSubscribers, IDirectoryCacheService, IDebuggingMasks, ILogger
{
    private DSHandlers      m_dsHandlers;
    
    /**
     * Encapsulates logical name space for the file system hierarchy.
     */
    private LogicalNameSpace    m_logicalNameSpace;

    private boolean m_FSInterfaceIsUsed;

    /**
     * Transaction Manager.
     */
    TransactionManager m_trManager = null;

    /**
     * ReadWrite Lock Object.
     */
    ReadWriteLock m_lock;

    /**
     * BackReference Manager 
     */
    BackReferenceMgr m_backRefMgr = null;

    //-------------------------    Begin FS interface methods    -------------------------

    /**
     * Delete a folder from the FS hierarchy. The folder name must be absolute. The way
     * of removal depends on the current folder mapping.
     */
    public void deleteFolder(String folderName) throws DirectoryServiceException
    {
        logDebugMessage( 1056, "deleteFolder " + folderName);
        m_FSInterfaceIsUsed = true;

        // A folder mapped to a handler is deleted entirely by that handler. No lock or transaction
        // of this service is taken.
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(folderName);
            if (handler != null)
            {
                m_dsHandlers.deleteFolder(handler, folderName);
                return;
            }
        }
        
        // joinedTransaction records whether join succeeded, and transactOK records whether the
        // work finished. The finally block uses both, so a failure between locking and joining is
        // not treated as leaving a transaction.
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            
            joinedTransaction = true;
            
            // name space types: 0 = storage directory, 1 = folder, 2 = complex folder, 3 = element
            switch (m_logicalNameSpace.getNameSpaceType(folderName))
            {
                // Type 0 is a storage directory and is removed directly through its mapped
                // directory.
                case 0:
                {
                    deleteDirectory(m_logicalNameSpace.folderToDirectory(folderName));
                    break;
                }
                // A plain folder may only be deleted when it is empty; any listed child, folder or
                // element, rejects the call.
                case 1:
                {
                    String[] list = m_logicalNameSpace.list(folderName);
                    if (list.length > 0 )
                        throw new DirectoryServiceException(
                            "Folder " + folderName + " cannot be deleted since it's not empty.");
                    m_logicalNameSpace.deleteFolder(folderName);
                    break;
                }
                // A complex folder's whole storage directory is removed before its logical entry,
                // so the folder is not dropped while its storage remains.
                case 2:
                {
                    String dirName = m_logicalNameSpace.storageFromLogical(folderName);
                    deleteDirectory(dirName, null);
                    m_logicalNameSpace.deleteFolder(folderName);
                    break;
                }
                case 3:
                {
                    // Throw an exception since the parameter does not point to a folder. 
                    throw new DirectoryServiceException(
                        "Folder " + folderName + " does not exist.");
                }
                default:
                {
                    // should never get here
                    throw new Error();
                }
            }
            
            // delete permissions here
            removePermissions(folderName);
            
            transactOK = true;
        }
        finally
        {
            leaveTransactionAndReleaseLock( joinedTransaction, transactOK );
        }
    }
        
    /**
     * Return all elements in the folder.
     */
    public IDirElement[] getFSElements(String folderName, boolean forUpdate) throws DirectoryServiceException
    {
        m_FSInterfaceIsUsed = true;

        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(folderName);
            if (handler != null)
            {
                return m_dsHandlers.getFSElements(handler, folderName, forUpdate);
            }
        }
        
        try
        {
            String directoryName = m_logicalNameSpace.folderToDirectory(folderName);
            if (directoryName != null)
            {
                IDirElement[] elements = getAllElements(directoryName, forUpdate);

                // replace the old storage name with the logical one
                IReplaceRef nameReplacer = m_logicalNameSpace.createNameReplacer(false);
                // Each element's storage name is captured before references are rewritten. The
                // replacer then maps both the inner references and the element's own name to
                // logical names, so callers never see storage paths.
                for (int i = 0; i < elements.length; i++)
                {
                    String storageName = elements[i].getIdentity().getName();
                    ((Element) elements[i]).replaceReferences(false, nameReplacer);
                    setLogicalName(elements[i], nameReplacer.replace(storageName));
                }
                return elements;

            }
            
            // For a folder with no storage directory, only element entries are listed. An entry
            // without an identity is skipped, and each remaining element is fetched one at a time
            // by its logical name.
            HashMap[] elementsAtt = listFSElements(folderName);
            ArrayList  elementList = new ArrayList();
            for (int i = 0; i < elementsAtt.length; i++)
            {
                IElementIdentity id = (IElementIdentity) elementsAtt[i].get("_ELEMENT_IDENTITY");
                if (id != null)
                {
                    elementList.add(getFSElement(id.getName(), forUpdate, false));
                }
            }
            
            // An empty folder yields an empty array, not null.
            return (IDirElement[]) ((IDirElement[])elementList.toArray(new IDirElement[0]));
        }
        finally
        {
            m_lock.releaseLock();
        }
    }

    /**
     * Return meta attributes of all elements for the name.
     */
    public HashMap[] listFSElements(String folderName) throws DirectoryServiceException
    {
        logDebugMessage( 1024, "listFSElements " + folderName);

        m_FSInterfaceIsUsed = true;

        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(folderName);
            if (handler != null)
            {
                return m_dsHandlers.listFSElements(handler, folderName);
            }
        }
        
        ArrayList result;
        result = listFSAll(folderName, false /* do not include folders */, true, null);
        
        return (HashMap[])((HashMap[])result.toArray( new HashMap[0]));
        
    }

    /**
     * Return attribute maps holding the folder name for the root folder and all folders beneath it.
     */
     public HashMap[] listAllFolders() throws DirectoryServiceException
     {
        logDebugMessage( 1024, "listAllFolders");

        List result = new ArrayList();
        try
        {
            m_lock.readLock();
            // The root is added explicitly because the recursive listing only reports children of
            // a path.
            Map rootAttrs = new HashMap();
            rootAttrs.put("_FOLDER_NAME", "/");
            result.add(rootAttrs);
            _listAllFolders("/",result);
        }
        finally
        {
            m_lock.releaseLock();
        }
        
        return (HashMap[])((HashMap[])result.toArray( new HashMap[0]));
    }

    /**
     * Depth-first: each folder is added before its own subfolders, so parents always precede
     * children in the result.
     */
    private void _listAllFolders(String path, List res) throws DirectoryServiceException
    {
        // Only folders are requested, so recursion stops at folders with no subfolders.
        List child = listFSAll(path,true,false,null);
        for (int i=0; i< child.size(); i++)
        {
            Map aChild = (Map)child.get(i);
            String name = (String) aChild.get("_FOLDER_NAME");
            res.add(aChild);
            _listAllFolders(name,res);
        }
    }
    /**
     * Returns an array of HashMaps. The HashMaps represent attributes of the folder which are
     * direct children.
     */
    public HashMap[] listFolders(String folderName) throws DirectoryServiceException
    {
        logDebugMessage( 1024, "listFolders " + folderName);
        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(folderName);
            if (handler != null)
            {
                return m_dsHandlers.listFolders(handler, folderName);
            }
        }
        
        
        ArrayList result;
        result = listFSAll(folderName, true /* include folders */, false, null);
        
        return (HashMap[])((HashMap[])result.toArray( new HashMap[0]));
    }

    /**
     * Returns an array of all objects under the specified Path [both folders as well as objects 
     * with meta data]
     */
    public HashMap[] listFSAll(String path) throws DirectoryServiceException
    {
        return listFSAll(path, true, null);
    }

    /**
     * Returns an array of all objects under the specified Path [both folders as well as objects 
     * with meta data] with extension on the elements
     */
    public HashMap[] listFSAll(String path, boolean getFolders, String extension) throws DirectoryServiceException
    {
        ArrayList result;
        result = listFSAll(path, getFolders, true, extension);
        return (HashMap[])((HashMap[])result.toArray( new HashMap[0]));
    }
    
    /**
     * Return an ArrayList of matching objects under the specified path.
     */
    public ArrayList<HashMap> listFSAll(String path, boolean getFolders, boolean getElements, String extension) throws DirectoryServiceException
    {
        m_FSInterfaceIsUsed = true;
        
        try
        {
            /**
             * We first check to see if the paths passed in is mapped to a handler.  If so,
             * we delegate the work of listing the elements to the handler and return the results.
             */
            try
            {
            	if (m_dsHandlers != null)
            	{
            		IDSHandler handler = m_dsHandlers.getHandler(path);
            		if (handler != null)
            		{
            			return m_dsHandlers.listFSAll(handler, path, getFolders, getElements, extension);
            		}
            	}
	            // The read lock is taken only after the handler check. Handler-mapped paths are
	            // listed without this service's lock.
	            m_lock.readLock();
	            String directoryName = m_logicalNameSpace.folderToDirectory(path);
	            if (directoryName != null)
	            {
	                // A path mapped to a storage directory is listed from storage and translated
	                // to logical names, not read from the name-space metadata.
	                return listFSAllComplex(path, directoryName, getFolders, getElements, extension);
	            }
	            
	            String realPath = m_logicalNameSpace.getCaseSensitiveName(path);
	            
	            EntityName pathE = validateName(realPath);
	            
	            // For the root, the prefix is empty so that child paths become "/child" and not
	            // "//child".
	            String pathPrefix = pathE.isRoot() ? "" : pathE.getName();
	            
	            String[] subItems = m_logicalNameSpace.list(pathE.getName());
	    
	            ArrayList returnList = new ArrayList();
	            for (int i = 0; i < subItems.length; i++)
	            {
	                // the elements list may contain all kinds of elements so we need
	                // to differentiate between them to determine their types
	                String itemName = pathPrefix + '/' + subItems[i];
	                HashMap attrs = m_logicalNameSpace.getMetaAttributes(itemName);
	                // qualifyAttributes adds the folder name, complex flag or identity to the
	                // attribute map in place, so the returned maps carry those keys.
	                if (qualifyAttributes(itemName, attrs, getFolders, getElements, extension))
	                {
	                    returnList.add(attrs);
	                }
	            }
	            return returnList;                  
            }
            catch (Exception ex)
            {
            	// Every failure, including view and config errors, surfaces as a
            	// DirectoryServiceException carrying only the original message.
            	throw new DirectoryServiceException(ex.getMessage());
            }
            
        }
        finally
        {
            m_lock.releaseLock();
        }
        
        
    }

    /**
     * Qualifies the attributes based on whether folders and/or elements are requested
     * and, for elements, on the extension if one is passed in.
     */
    private boolean qualifyAttributes(String path, HashMap attrs, boolean getFolders, boolean getElements, String extension) throws DirectoryServiceException
    {
        int nameSpaceType = m_logicalNameSpace.getNameSpaceType(path);
        // Types 1 and 2 count as folders, with 2 also marked complex; type 3 is an element. Type 0
        // never qualifies, so storage directories are not listed here.
        if (getFolders && (nameSpaceType == 1 || nameSpaceType == 2))
        {
            attrs.put("_FOLDER_NAME", path);
            if (nameSpaceType == 2)
                attrs.put("_IS_COMPLEX", Boolean.TRUE);
            return true;
        }
        else if (getElements && nameSpaceType == 3)
        {
            // ignore elements with the "wrong' extension (but only if the extension is passed in)
            if (extension != null && !path.endsWith(extension))
            {
                return false;
            }
            else
            {
                attrs.put("_ELEMENT_IDENTITY", getFSIdentity(path));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the list of all folders and elements under a complex name space.
     */
    private ArrayList listFSAllComplex(String logicalPath, String dirName, boolean getFolders, boolean getElements, String extension) throws DirectoryServiceException, ViewException, ConfigException
    {
        IIdentity[] ids = listAll(dirName);
        ArrayList returnList = new ArrayList();
        for (int i = 0; i < ids.length; i++)
        {
            HashMap attrs = new HashMap();
            // One identity can add at most one map. Elements and directories are tested
            // separately, so an identity that is neither is ignored.
            if (getElements && ids[i] instanceof IElementIdentity)
            {
                // The clone is renamed to its logical name, so the identity held in storage keeps
                // its storage name.
                ElementIdentity id = ((ElementIdentity) ids[i]).createClone();
                String logicalName = m_logicalNameSpace.logicalFromStorage(ids[i].getName());
                if (extension == null || logicalName.endsWith(extension))
                {
                    setLogicalName(id, logicalName);
                    attrs.put("_ELEMENT_IDENTITY", id);
                    returnList.add(attrs);
                }
            }
            if (getFolders && ids[i] instanceof IDirIdentity)
            {                        
                // The folder path is built from the case-sensitive logical parent plus the base
                // name of the storage directory.
                attrs.put("_FOLDER_NAME", m_logicalNameSpace.getCaseSensitiveName(logicalPath) + '/' + validateName(ids[i].getName()).getBaseName());
                returnList.add(attrs);
            }
        }
        return returnList;
    }

    //--------------------------------------------------------------------------------------------
    // Meta Data Methods
    //--------------------------------------------------------------------------------------------

    /**
     *  Set or overwrite the attributes for the meta folder or the element under the given path.
     * 
     * If the path given is an element, i.e., the path is mapped to an element in storage, the 
     * new attribute map replaces the stored attributes.  
     * 
     * The intent of this function is to provide a convenient way for modifying the meta data
     * of any element in storage (folder of folders/folder of elements), via an attribute map.
     * 
     * The attribute map may contain the predefined keys for the element identity, the folder
     * name and the complex flag, but those values are ignored when setting the meta attributes.
     *
     * @param  name  Folder/element absolute path.
     * @param  newAttributes  Set the attid:value pairs.
     */
    public void setMetaAttributes(String name, HashMap newAttributes) throws DirectoryServiceException
    {
        logDebugMessage( 1056, "setMetaAttributes for " + name);

        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(name);
            if (handler != null)
            {
                m_dsHandlers.setMetaAttributes(handler, name, newAttributes);
                return;
            }
        }
        
        
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            
            joinedTransaction = true;

            // Works on a clone so that the caller's map keeps its predefined keys. The reserved
            // keys are removed first, so a caller cannot inject its own identity, folder name or
            // complex flag.
            HashMap modNewAttributes = (HashMap) newAttributes.clone();
            modNewAttributes.remove("_ELEMENT_IDENTITY");
            modNewAttributes.remove("_FOLDER_NAME");
            modNewAttributes.remove("_IS_COMPLEX");
            // Puts the reserved keys back from the name-space type of the path. The stored values
            // therefore always match the actual kind of entry, whatever the caller passed.
            qualifyAttributes(name, modNewAttributes, true, true, null);
            m_logicalNameSpace.setMetaAttributes(name, modNewAttributes);
            transactOK = true;
        }
        finally
        {
            leaveTransactionAndReleaseLock( joinedTransaction, transactOK );
        }
    }

    /**
     * Return the meta attributes of the folder or element under the given path.
     * 
     * @param  name  Storage name or folder/element absolute path.
     * @return  attributes  Map of attid:[value|null], or null if not found or on failure
     */
    public HashMap getMetaAttributes(String name) throws DirectoryServiceException
    {
        logDebugMessage( 1024, "getMetaAttributes for " + name);

        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(name);
            if (handler != null)
            {
                return m_dsHandlers.getMetaAttributes(handler, name);
            }
        }
        
        try
        {
            m_lock.readLock();
            int nameSpaceType = m_logicalNameSpace.getNameSpaceType(name);
            
            // A storage directory has no metadata in the name space. Its entry is looked up
            // through the parent's mapped directory, and a map with only the folder name or only
            // the identity is built.
            if (nameSpaceType == 0)
            {
                EntityName nameE = new EntityName(name);
                String parentDir = m_logicalNameSpace.folderToDirectory(nameE.getParent());
                // Returns null when the parent has no storage directory or the entry does not
                // exist there.
                if (parentDir != null)
                {
                    IIdentity id = getIdentity(parentDir + '/' + (nameE.getBaseName()));
                    if (id != null)
                    {
                        HashMap map = new HashMap();
                        if (id instanceof IDirIdentity)
                        {
                            map.put("_FOLDER_NAME", name);
                            return map;
                        }
                        else
                        {
                            map.put("_ELEMENT_IDENTITY", getFSIdentity(name));
                            return map;
                        }
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    return null;
                }
            }
            else
            {
                HashMap attrs = m_logicalNameSpace.getMetaAttributes(name);
                // The reserved keys are added to the map returned by the name space, following the
                // same rules as qualifyAttributes.
                if (nameSpaceType == 1 || nameSpaceType == 2)
                {
                    attrs.put("_FOLDER_NAME", name);
                    if (nameSpaceType == 2)
                        attrs.put("_IS_COMPLEX", Boolean.TRUE);
                }
                if (nameSpaceType == 3)
                    attrs.put("_ELEMENT_IDENTITY", getFSIdentity(name));
                return attrs;
            }
        }
        catch (Exception e)
        {
            logDebugMessage( 1024, e.toString());
            return null;
        }
        finally
        {
            m_lock.releaseLock();
        }
    }

  
    /**
      * Returns an array of all types which will cause backreferences to be maintained.
      * 
      * @return String[] The types for which back-references are maintained
      * @throws DirectoryServiceException if encountered any problem managing back reference tree structure
      */
     public String[] getBackReferenceTypes()  throws DirectoryServiceException
     {
         try
         {
             m_lock.readLock();
             return m_backRefMgr.getBackReferenceTypes();
         }
         finally
         {
             m_lock.releaseLock();
         }
     }
 
     /**
      * Changes the list of types which will maintain back-references.
      * Any types not in the list that currently maintain back references will stop.
      * Any types that are in the list which currently do not maintain back-references will start.
      * 
      * @param typeList the new list of types for which back-references will be maintained
      * @throws DirectoryServiceException if encountered any problem managing back reference tree structure
      */
     public void setBackReferenceTypes(String[] typeList)  throws DirectoryServiceException
     {
         boolean transactOK = false;
         boolean joinedTransaction = false;
         try
         {
             m_lock.writeLock();
             m_trManager.join();
             
             joinedTransaction = true;
             
             // Runs under the write lock and inside a transaction, so changing the tracked types
             // and any resulting updates to back references commit or fail together.
             m_backRefMgr.setBackReferenceTypes( typeList );
             transactOK = true;
         }
         finally
         {
             leaveTransactionAndReleaseLock( joinedTransaction, transactOK );
         }
     }
  
     /**
      * Deletes all back-references from the directory server and resets the back-reference tree.
      * @throws DirectoryServiceException if encountered any problem managing back reference tree structure
      */
     public void resetBackReferences()  throws DirectoryServiceException
     {
         boolean transactOK = false;
         boolean joinedTransaction = false;
         try
         {
             m_lock.writeLock();
             m_trManager.join();
             
             joinedTransaction = true;
             
             // The references are cleared before their folder is deleted, and both steps share one
             // transaction.
             m_backRefMgr.resetBackReferences();
             m_backRefMgr.deleteBackRefDir();
             transactOK = true;
         }
         finally
         {
             leaveTransactionAndReleaseLock( joinedTransaction, transactOK );
         }
     }
 
     /**
      * Deletes all back-references and recreates them by scanning the directory server.
      * @throws DirectoryServiceException if encountered any problem managing back reference tree structure
      */
     public void rebuildBackReferences()  throws DirectoryServiceException
     {
         boolean transactOK = false;
         boolean joinedTransaction = false;
         try
         {
             m_lock.writeLock();
             m_trManager.join();
             
             joinedTransaction = true;
             
             m_backRefMgr.deleteBackRefDir();
             transactOK = true;
         }
         finally
         {
             leaveTransactionAndReleaseLock( joinedTransaction, transactOK );
         }
         // The first transaction is committed before the scan starts, so the deletion of the old
         // back-reference folder is persisted on its own. If the scan then fails, the tree stays
         // empty rather than reverting to the old references.
         transactOK = false;
         joinedTransaction = false;
         try
         {
             m_lock.writeLock();
             m_trManager.join();
             
             joinedTransaction = true;
             
             // Runs in a fresh write lock and transaction. The scan sees the directory with no
             // back-reference folder and rebuilds the tree from the current elements.
             m_backRefMgr.scanDSandPopulateBackRefTree();
             transactOK = true;
         }
         finally
         {
             leaveTransactionAndReleaseLock( joinedTransaction, transactOK );
         }
     }

    //-------------------------    Begin Hint methods    -------------------------------------
    
    /**
     * Set the storage hint. The hint tells the DirectoryService where to store all elements
     * of type 'elementType'. The 'directoryName' should be the absolute MF folder: e.g. "/myFolder/subFolder".
     */ 
    public void setStorageHint(String elementType, String directoryName) throws DirectoryServiceException
    {
        logDebugMessage(1024, "setStorageHint for type " + elementType + " at directory " + directoryName);
        setStorageHint(elementType, null, directoryName, false);
    }

    /**
     * Set the storage hint. The hint tells the DirectoryService where to store all elements
     * of type 'elementType' and qualifier 'postfix'. The 'directoryName' should be the absolute MF 
     * folder: e.g. "/myFolder/subFolder".
     */ 
    public void setStorageHint(String elementType, String postfix, String directoryName)  throws DirectoryServiceException
    {
        logDebugMessage(1024, "setStorageHint for type " + elementType + '.' + postfix  + " at directory " + directoryName);
        setStorageHint(elementType, postfix, directoryName, false);
    }

    /**
     * Set the storage hint for complex elements of type 'elementType'. 
     * The hint tells the DirectoryService where to store the elements. 
     * The 'directoryName' should be the absolute MF folder: e.g. "/myFolder/subFolder".
     */ 
    public void setComplexStorageHint(String elementType, String directoryName) throws DirectoryServiceException
    {
        logDebugMessage(1024, "setStorageHint complex for type " + elementType + " at directory " + directoryName);
        setStorageHint(elementType, null, directoryName, true);
    }

    /**
     * Set the storage hint. The hint tells the DirectoryService where to store all elements
     * of type 'elementType'. The 'directoryName' should be the absolute MF folder: e.g. "/myFolder/subFolder".
     */ 
    private void setStorageHint(String elementType, String postfix, String directoryName, boolean complex)  throws DirectoryServiceException
    {
        validateOpen();

        boolean transactOK = false;
        boolean joinedTransaction = false;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            
            joinedTransaction = true;
            
            // Makes sure the hints element exists before it is fetched for update below.
            createHintsElement();
            String hintID = LogicalNameSpace.createHintID(elementType, postfix);
            IDirElement storageHints = getElement("/_MFSchema/storage_hints", true);
            IAttributeSet atts = storageHints.getAttributes();
            IAttributeSet hints = (IAttributeSet) atts.getAttribute("HINTS_ATTRIBUTE");
    
            // Creating the set under the same hint ID as an existing one replaces the hint for
            // that type and postfix.
            IAttributeSet hint = hints.createAttributeSet(hintID);
            // Building an EntityName checks that the directory name is valid; an invalid name
            // throws before anything is stored. The normalized name from getName is what gets
            // saved.
            hint.setStringAttribute("HINT_DIRECTORY", new EntityName(directoryName).getName());    // test if valid
            // The complex flag is only written when it is true; a plain hint carries no
            // HINT_COMPLEX attribute.
            if (complex)
                hint.setBooleanAttribute("HINT_COMPLEX", Boolean.TRUE);
            setElement(storageHints.doneUpdate(), null);
    
            // The hints are re-read from the updated element, not from the local set, so the name
            // space sees exactly what was stored. The reset happens inside the same write lock, so
            // no reader sees the stored hints and the in-memory hints disagree.
            m_logicalNameSpace.resetStorageHints(
                (IAttributeSet) storageHints.getAttributes().getAttribute("HINTS_ATTRIBUTE"));
            transactOK = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new DirectoryServiceException(e.toString());
        }
        finally
        {
            leaveTransactionAndReleaseLock( joinedTransaction, transactOK );
        }
    }

    /**
     * Return all elements matching the query.
     */
    public IDirElement[] getFSElements(Query query, boolean forUpdate) throws DirectoryServiceException
    {
        return getFSElements(query, forUpdate, false);
    }

    /* 
     * Get simple element type names for a complex type.
     */
    private String[] getComplexDescriptors(String dirName, String type) throws DirectoryServiceException 
    {

        ArrayList resultList = new ArrayList();
        
        // Only elements one level below each subdirectory of dirName are examined. Elements
        // directly in dirName, or deeper down, are not matched.
        IDirIdentity[] topDirIDs = listDirectories(dirName);
        for (int i = 0; i < topDirIDs.length; i++)
        {
            
            IElementIdentity[] topElements = listElements(topDirIDs[i].getName());
            for (int j = 0; j < topElements.length; j++)
            {
                if (topElements[j].getType().equals(type))
                {
                    resultList.add(topElements[j].getName());                    
                }
            }
        }
        
        // Returns an empty array when nothing matches.
        return (String[])resultList.toArray( IEmptyArray.EMPTY_STRING_ARRAY );
    }

    public IDirElement[] getFSElements(Query query, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException
    {
        // Only the element array of the result is returned; any other data in the result is
        // discarded.
        return getFSElements(query, forUpdate, getSubclassingDelta, null).getElements();
    }

}
