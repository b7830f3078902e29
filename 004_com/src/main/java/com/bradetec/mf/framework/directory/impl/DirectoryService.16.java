package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.query.ElementComparator;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.StorageException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DirectoryService implements IDirectoryService, IPersistSubscribers, IDirectoryCacheService, IDebuggingMasks, ILogger
{
    private static EntityName SUSPEND_NOTIFICATIONS_ENTITY_NAME;        
    private File m_blobCopiesDir;    
    private IStorage m_storage;                  // The storage interface for persisting configuration elements.        
    private int m_traceMask;                     // debug message mask    
    private boolean m_FSInterfaceIsUsed;
             
    // to protect access to the directory     
    ReadWriteLock m_lock;        
    
    HashMap m_hierarchicalTypes = null;

    // containers that need not publish changes
    HashMap m_suspendNotifications = null;
    
    // counter to use when creating the zip file names for zipped files
    private int m_zipFileCounter = 0; 



    /**
     * Tells whether permissions checking is enabled.
     * 
     * This is the case only if there is an authentication domain associated with 
     * the domain (as indicated by the AUTHENTICATION_DOMAIN attribute in the 
     * /domain/domain element.)
     * 
     * @return true if permissions checking is currently enabled for this  
     *         directory service 
     * @exception DirectoryServiceException
     */
    public boolean isPermissionsCheckingEnabled()
        throws DirectoryServiceException    {             
        IDirElement domainEl = null;
        try {         
            domainEl = getElement("/domain/domain", false, false);
        } catch(Exception ex){ } // ignore the exception
        if (domainEl != null) {         
            IAttributeSet topset = domainEl.getAttributes();
            Reference authDomainRef = (Reference) topset.getAttribute("AUTHENTICATION_DOMAIN");
            // Enabled only when the reference exists and names a non-empty element.
            return  (  (authDomainRef != null)  && ( authDomainRef.getElementName() != null) && (authDomainRef.getElementName().length() > 0 ) ); 
        }  
        return false;      
    }
    
    /**
     * Return the path to use when performing permissions checks for an element 
     * with the given path. 
     * 
     * @param path the path of the element whose permissions path is being requested
     * @return the hierarchical path enclosing the element.  If no such path 
     *         exists, the original path is returned.
     * @exception DirectoryServiceException if there's an error determining the 
     *            hierarchical path 
     */
    public String getPermissionsPath(String path)
        throws DirectoryServiceException    {       
        try {              
            String hierarchicalPath = getHierarchicalPath(path);
            if (hierarchicalPath != null) {              
                return hierarchicalPath;
            } else {           	
                return path;  
            }
        } catch (Exception e) {                
            throw new DirectoryServiceException("Unable to verify permissions for " 
                + path + ": " + e.toString() ); 
        }                  
    }    
    
    /**
     * Provides the path itself if it is one of the choices, otherwise the first
     * enclosing path, from the root down, that is one of the choices.
     *
     * @param path
     * @param choices the candidate paths
     * @return the matching path or null if none exists
     * @throws DirectoryServiceException
     */
    public String getHierarchicalPath(String path, ArrayList choices)
        throws DirectoryServiceException    {      
            try {
                // An empty path has no enclosing path, so no match.
                if (path.length() == 0) {
                    return null;
                }        
                if(isPathInChoices(path,choices))
                {
                    return path;
                }
                EntityName eName = new EntityName(path);

                String[] nameComponents = eName.getNameComponents();

                String parentPath = null;
                EntityName parentEName = null;
        
                // work our way from the ancestor closest to the root to wards the
                // leaf.  Return at the first hierachical ancestor found.
                 for (int length = 1; length <= nameComponents.length; length++)
                 {
                    // get the next closest parent.
                    parentEName = new EntityName(nameComponents, length);
                    parentPath = parentEName.toString();                
                    if ( isPathInChoices(parentPath,choices) ) {                    
                       return parentPath;
                    }
                }
            } catch (Exception e)        {
            throw new DirectoryServiceException(
            "Unable to determine hierarchical path for " + path + ": " + e.toString());
        }     
        return null;
    }
    
    /**
     * Provides the first hierarchical path, from the root down, that encloses 
     * (or is) this path.
     * A hierarchical path is one that contributed configurations such that 
     * the relative position of the configuration within the hierarchy make a 
     * difference to the value of an attribute.
     * 
     * Moreover, if no hierarchical path exists, then it returns null
     * 
     * @param path
     */
    
    public String getHierarchicalPath(String path)
        throws DirectoryServiceException
    { 
        try {
            if (path.length() == 0) {
                return null;
            }        

            EntityName eName = new EntityName(path);

            String[] nameComponents = eName.getNameComponents();

            String parentPath = null;
            EntityName parentEName = null;
        
            // work our way from the ancestor closest to the root to wards the
            // leaf.  Return at the first hierachical ancestor found.
             for (int length = 1; length <= nameComponents.length; length++)
             {
                // get the next closest parent.
                parentEName = new EntityName(nameComponents, length);
                parentPath = parentEName.toString();
                
                 if ( isHierarchicalPath(parentPath) ){
                    return parentPath;
                }
            }
            
        } catch (DirectoryServiceException dirE) { 
            throw dirE; 
        } catch (Exception e)        {
            throw new DirectoryServiceException(
            "Unable to determine hierarchical path for " + path + ": " + e.toString());
        }         
        
        return null;
    }
    
    public boolean isHierarchicalConfig(String version, String type)    {
        if(m_hierarchicalTypes != null)         {
            // Keys have the form "/mx/hierarchicalTypes/<version>/<type>"; only the presence of a
            // value matters.
            String hierarchicalType = (String)m_hierarchicalTypes.get("/mx/hierarchicalTypes/" + version + '/' + type);
            
            return ( hierarchicalType != null );
        }
        return false;        
    }   
    
    public boolean isPathInChoices(String path, ArrayList choices)
    {
        if(choices != null)
        {
            for(int i=0; i<choices.size(); i++)
            {
                if( path.equals( (String)choices.get(i)))
                {
                    return true;
                }
            }
        }        
        return false;        
    }    
       
    /**
     * Returns true if the configuration at path is a hierarchical configuration.
     * This is determined by looking up the type and version of the configuration
     * in the hierarchical types map.
     * 
     * @param path
     * @throws DirectoryServiceException
     */          
    public boolean isHierarchicalPath(String path) throws DirectoryServiceException
    {
      try {
            HashMap metaAttrs = getMetaAttributes(path);
           
            ElementIdentity id = null;
            
            // Paths with no meta attributes are not hierarchical.
            if(metaAttrs == null) {
                return false;   
            }
    
            String toolAttrs = (String) metaAttrs.get("TOOL_ATTRIBUTES");
            
            // Without TOOL_ATTRIBUTES, the same "TYPE=...;CONFIG_VERSION=..." string is built from
            // the element identity so one parser handles both.
            if (toolAttrs == null) {
                id = (ElementIdentity)metaAttrs.get("_ELEMENT_IDENTITY");
                
                if (id == null){
                    return false;    
                }
                
                toolAttrs = "TYPE="+ id.getType()  + ";" + "CONFIG_VERSION=" + id.getReleaseVersion();
            }            
            
            int typeIndex = toolAttrs.indexOf("TYPE=");
             
            if (typeIndex == -1)  {
                return false;    
            }
            
            // 5 is the length of "TYPE="; the value runs to the next ';' or the end of the string.
            String type = toolAttrs.substring(typeIndex+5);
            
            // substring never returns null, so these checks never fire; an empty value is passed
            // on as it is.
            if ( type == null ) {
                return false;
            }
            
            int endOfType = type.indexOf(";");
            
            if (endOfType !=-1) {
                type = type.substring(0,endOfType);
            }
            
            int versionIndex = toolAttrs.indexOf("CONFIG_VERSION=");
            
            if ( versionIndex == -1 ) {
                return false; 
            }
            
            // 15 is the length of "CONFIG_VERSION=".
            String version =  toolAttrs.substring(versionIndex+15);
            
            if ( version == null ){
               return false; 
            }
            
            int endOfVersion = version.indexOf(";");
            
            if (endOfVersion !=-1) {
                version = version.substring(0,endOfVersion);
            }
            
            return isHierarchicalConfig(version,type);    
        }
        catch (Exception e)  {
            throw new DirectoryServiceException("Unable to get the type and version from the meta attributes of " + path + ": " + e.toString() );
        }
    }

    private void removePermissions(String path)
    throws DirectoryServiceException    {
        
        // only delete permissions if permissions checking is enabled
        if (isPermissionsCheckingEnabled()){
            // namespace type 1 denotes a folder
            boolean isFolder = getNameSpaceType(path) == 1;
            // Folders get a trailing '/' so the folder's permissions are removed, not an element
            // with the same name.
            String pathToRemove = (isFolder ? path + "/" : path);            
            removeManagementPermissions( new String[] {pathToRemove} , "configure", null, false);
            removeManagementPermissions( new String[] {pathToRemove} , "manage", null, false);     
        }      
    }  
    
    public void setHierarchicalTypes(HashMap map) { 
      m_hierarchicalTypes = map;
    }
    

    /**
     * creates the suspend notifications element if it doesn't exist yet
     *
     * @exception DirectoryServiceException
     */
    private void createSuspendNotificationsElement()
        throws DirectoryServiceException
    {
        try
        {
            // chek to see if the elemet already exists            
            IDirElement suspendEl = m_storage.getElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME);
            if (suspendEl != null) {
                return;
            }
            
            // The lock is only taken after the existence check, but finally releases it on the
            // early return as well, so that return also calls releaseLock.
            m_lock.writeLock();

            logDebugMessage(16, "Creating the initial suspend notifications element");
            
            suspendEl = ElementFactory.createElement("/_MFSystem/suspend_notifications",
                "suspend_notifications",
                "100");

            m_storage.startTransaction();

            m_storage.setElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME, (IDirElement)suspendEl.doneUpdate());
            
            m_storage.commitTransaction();
        }
         catch  (ReadOnlyException e)
        {
            // Any config exception here is turned into an Error, since the new element is
            // writable.
            throw new Error(e.toString()); // Should not happen...
        }
        catch   (ConfigException e)  // should not happen since read only exception should have been caught earlier.... 
        {            
            throw new Error(e.toString()); 
        }
        catch(StorageException storeE)
        {
            DirectoryServiceException dirE = new DirectoryServiceException("Unable to create "+ "/_MFSystem/suspend_notifications");
            dirE.initCause(storeE);
            throw dirE;
        } finally {
            m_lock.releaseLock();
        }
    }
    
     /**
      * suspend change notification for a contanier, 
      * 
      * @param targetContainerPath the container path; its last component is used as the container name
      * @param allowTypes a list of configuration types; if it is null, an empty list is stored
      */
     public void  suspendChangeNotifications(String targetContainerPath, String[] allowTypes) throws DirectoryServiceException 
     {
        validateOpen();
        
        logDebugMessage(256,"suspendChangeNotifications " + targetContainerPath);
         
        try {
             m_lock.writeLock();             
             
             if (targetContainerPath == null) {
                 throw new DirectoryServiceException("Container path cannot be null in suspendChangeNotifications");
             }
             // Here the name is the last '/' component, e.g. "/a/b/c1" gives "c1", while resume
             // and the runtime check take the part after the first '.'; callers must pass paths
             // for which both rules give the same name.
             String containerName = targetContainerPath.substring(targetContainerPath.lastIndexOf('/') + 1);
             // Runs while this method already holds the write lock;
             // createSuspendNotificationsElement takes and releases the lock again, so the lock
             // must allow nested acquisition.
             createSuspendNotificationsElement();               
                          
             IDirElement suspendEl  = m_storage.getElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME);
             ((Element)suspendEl).setReadOnly(false);
             IAttributeSet atts = suspendEl.getAttributes();
             // The previous entry is removed first so the new list replaces the old one instead of
             // adding to it.
             if (atts.getAttribute(containerName) != null) {
                  atts.deleteAttribute(containerName);
             }                                  
            
             if ( allowTypes == null) {
                 allowTypes = new String[0];
             }
             
             IAttributeList containerList =  atts.createAttributeList(containerName);
             
             for(int i =0; i < allowTypes.length; i++) {
                 containerList.addStringItem(allowTypes[i]);
             }
     
             m_storage.startTransaction();
             
             m_storage.setElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME, suspendEl);

             m_storage.commitTransaction();
             
             // The in-memory map is updated only after the storage commit, so a failed commit
             // leaves both unchanged.
             m_suspendNotifications.put(containerName, allowTypes);
         }
         catch (Exception e)  {
             e.printStackTrace();         
             throw new DirectoryServiceException(e.toString());            
         }  finally {
             m_lock.releaseLock();
         }
    }
     
    private void initSuspendNotifications() 
    throws DirectoryServiceException, StorageException {
        // The map is rebuilt from storage; with no stored element every container starts out not
        // suspended.
        m_suspendNotifications = new HashMap();
        IDirElement suspendEl  = m_storage.getElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME);
        
        if (suspendEl == null ){
            return;
        }
        
        IAttributeSet topSet = suspendEl.getAttributes(); 
        
        HashMap attrMap = topSet.getAttributes();
        
        Set attrKeys = attrMap.keySet();
        
        Iterator keysIT = attrKeys.iterator();
        
        while (keysIT.hasNext() ) {
            String containerName = (String)keysIT.next();
            // Every attribute of the element is expected to be an attribute list, as
            // suspendChangeNotifications writes it.
            IAttributeList allowAList = (IAttributeList)topSet.getAttribute(containerName);
            ArrayList allowList = allowAList.getItems();
            String[] allowArray = new String[allowList.size()];
            allowList.toArray(allowArray);
            m_suspendNotifications.put(containerName, allowArray);
        }        
    }
     
    /**
     * check if the publishing notifications are suspended based on runtime container id. 
     *  
     * @param containerRuntimeID the runtime container id; the part after the first '.' is the container name
     * @return true if notifications are supressed for this container id
     */
    public boolean areNotificationsSuspended(String containerRuntimeID) {
        
        // The container name is the part after the first '.', e.g. "dom.c1" gives "c1"; an id with
        // no '.' is used whole. A null id throws NullPointerException.
        String containerName =  containerRuntimeID.substring(containerRuntimeID.indexOf(".")+1);
        
        // Only the presence of an entry counts; the stored allowed types are not checked here.
        boolean suspended = m_suspendNotifications.get(containerName) != null;
        
        if ((m_traceMask & 1) > 0 ) {
            logDebugMessage(256,"DirectoryService.areNotificationsSuspended returning " + suspended + " for container ID " + containerRuntimeID);
        }
        
        return suspended;
    }
     
     public void resumeChangeNotifications(String containerPath) 
        throws DirectoryServiceException {
             
        String containerName = null;        
        
        validateOpen();
        
        logDebugMessage(256,"DirectoryService.resumeChangeNotifications " + containerPath);
 
        try {
            m_lock.writeLock();        
            
            if (containerPath == null) {
                throw new DirectoryServiceException("Container path cannot be null in resumeChangeNotifications");
            }
            
            // Strips everything up to the first '.', matching areNotificationsSuspended.
            containerName = containerPath.substring(containerPath.indexOf('.') + 1);
            
            IDirElement suspendEl  = m_storage.getElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME);

            // Nothing was ever stored, so there is nothing to remove; this is logged, not treated
            // as an error.
            if(suspendEl == null)  {
                logWarningMessage("Notifications were never suspended for container " + containerPath);
                return;
            }
            
            ((Element)suspendEl).setReadOnly(false);
            IAttributeSet atts = suspendEl.getAttributes();
            
            if (atts.getAttribute(containerName) != null) {
                 atts.deleteAttribute(containerName);
            }                                  
    
            m_storage.startTransaction();
            
            m_storage.setElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME, suspendEl);
    
            m_storage.commitTransaction();

            // Removed from memory only after the storage change is committed.
            m_suspendNotifications.remove(containerName);
        }
        catch (Exception e)  {
            e.printStackTrace();         
            throw new DirectoryServiceException(e.toString());            
        }  finally {
            m_lock.releaseLock();
        }
   }    
    
    /**
     * remove all suppresed container notificatins
     */
    public void resumeAllChangeNotifications() throws DirectoryServiceException {
        validateOpen();
         
        logDebugMessage(256,"DirectoryService.resumeAllChangeNotifications ");

        try
        {
            m_lock.writeLock(); 
             
            m_storage.startTransaction();
                        
            // Deletes the whole element; the map is reset only after the commit succeeds.
            m_storage.deleteElement(SUSPEND_NOTIFICATIONS_ENTITY_NAME);
            
            m_storage.commitTransaction();
            
            m_suspendNotifications = new HashMap();
        }
        catch (Exception e)  {
            e.printStackTrace();         
            throw new DirectoryServiceException(e.toString());            
        }  finally {
            m_lock.releaseLock();
        }
    } 
    
    private static void quickSortElements (IDirElement[] els, final ElementComparator<IDirElement> c) {
        // Null or empty arrays are left as they are; quicksort itself needs at least one element
        // at a[low].
        if (els == null || els.length == 0) {
            return;
        }
        quicksort(els, 0, els.length -1, c);
    }

    /**
     * Sorts a[low..high] in place with the comparator; the order of equal elements is not
     * preserved. Recursion depth grows with unbalanced partitions.
     */
    static void quicksort(IDirElement[] a, int low, int high, final ElementComparator<IDirElement> c) {
        int i = low, j = high;
        // Middle element as pivot, written as low + (high-low)/2 so the index cannot overflow the
        // way (low+high)/2 could; sorted input does not degrade to the worst case.
        final IDirElement pivot = a[low + (high-low)/2];

        // Hoare-style partition: the inner scans stop at elements equal to the pivot, so the pivot
        // itself bounds both scans and i and j never run past the array ends.
        while (i <= j)                // partition into two segments
        {
            while (c.compare(a[i], pivot) < 0) i++;
            while (c.compare(a[j], pivot) > 0) j--;
            // Swap and step both indexes even when i == j, so the loop always makes progress and
            // ends with j < i.
            if (i <= j) {
                exchange(a, i, j);
                i++; j--;
            } // shuffle a pair that failed to fall into place
        }
        // recursively call myself to sort the two segments
        if (low < j) quicksort(a, low, j, c);
        if (i < high) quicksort(a, i, high, c);
    }

    private static void exchange(IDirElement[] a,int i, int j) {
        IDirElement temp = a[i]; a[i] = a[j]; a[j] = temp;
    }


    
    /**
     * Get all the files under the path from the folder space, including those in subordinate folders.
     *
     * @param path the path of a folder.
     * @param recurse not used; the folder is always processed recursively.
     * @param extension passed on to the folder listing
     * @return an IBlob object containing all the files.
     * @exception DirectoryServiceException
     */
    public IBlob getFiles(String path, boolean recurse, String extension)
        throws DirectoryServiceException
    {
        logDebugMessage(1024, "getFiles ");

        m_FSInterfaceIsUsed = true;

        try
        {
            m_lock.readLock();
            
            String[] fileNames = null;
            int arrayIndex = 0;
            
            // Only element maps are collected (getFolders false), so every entry has an
            // _ELEMENT_IDENTITY, except the first, which is the root folder's own map.
            ArrayList<HashMap> filesToGet = recursiveList(path, false, true, extension);
            fileNames = new String[filesToGet.size()];
                
            for (HashMap map : filesToGet) {
                fileNames[arrayIndex++] = ((IElementIdentity) map.get("_ELEMENT_IDENTITY")).getName();
            }
            
           // The nested getFiles takes the read lock again while this one still holds it.
           return getFiles(fileNames);
        }            
        finally
        {
            m_lock.releaseLock();
        }
    }

    /**
     * Gets multiple files specified in <code>fileElementNames</code> array param.<br>
     *
     * @param fileElementNames the names of the file elements.
     * @return an <code>IBlob</code> pointing to a zip file that holds one entry per existing file named in
     * <code>fileElementNames</code>. <code>Null</code> is returned if <code>fileElementNames</code> array param
     * contains no elements, or if no files with specified names exist. 
     * @exception DirectoryServiceException
     */
    public IBlob getFiles(String[] fileElementNames)
        throws DirectoryServiceException
    {
        logDebugMessage(1024, "getFiles ");

        m_FSInterfaceIsUsed = true;

        try
        {
            m_lock.readLock(); 
            return zipFiles(fileElementNames);
        }
        finally
        {
            m_lock.releaseLock();
        }
    }
    
    /**
     * Encapsulates all the files (the files and their contents are specified in the fileElementNames param) 
     * in a zip file and returns an IBlob pointing to that zipped file
     * 
     * @param fileElementNames the names of the files to be zipped
     * @return IBlob pointing to the generated zipped file
     * @throws DirectoryServiceException
     */
    public IBlob zipFiles(String[] fileElementNames) throws DirectoryServiceException {
        // A null or empty name list returns null before any file is created.
        if (fileElementNames == null || fileElementNames.length == 0) {
            return null;
        }
             
        String baseName = generateZipFileName();
        File zipFile = new File(m_blobCopiesDir,baseName);
        
        String zipFileName = null;
        FileOutputStream zipFileStream = null;
        ZipOutputStream zipOutStream = null;
        IBlob zipFileBlob = null;
        boolean hasEntries = false;     
                
        try {   
           
            zipFileName = zipFile.getCanonicalPath();
            zipFileStream = new FileOutputStream(zipFile);
            zipOutStream = new ZipOutputStream(zipFileStream);

            // for each file, create a new zip entry and append the file contents to it
            for (String elementName : fileElementNames) {
                
                // Names with no existing file are skipped without error, so a request where none
                // exist yields null instead of an empty zip.
                IBlob blob = getFSBlob(elementName, false, 0);
                if (blob == null) {
                    continue;
                }
                
                // Put each element in a separate zip entry
                zipOutStream.putNextEntry(new ZipEntry(elementName));
                
                InputStream blobStream = blob.getBlobStream();
                // Copies in 4 KB chunks; a read result below 1 (end of stream) ends the entry.
                byte[] bytes = new byte[4096];
                int bytesRead;
                while (true) {
                    bytesRead = blobStream.read(bytes);
                    if (bytesRead < 1) {
                        break;
                    }
                    zipOutStream.write(bytes, 0, bytesRead);
                }
                blobStream.close();
                zipOutStream.closeEntry();
                hasEntries = true;
            }
            
            // The zip is only kept and returned as a blob when at least one file was written; the
            // blob is looked up under the disk handler name plus the generated base name.
            if (hasEntries) {
                // Done writing entries; close the zipOutStream and get blob            
                zipOutStream.close();
                String blobName = DiskFileDSHandler.getHandlerName() + '/' + baseName;
                
                return getFSBlob(blobName, false, 0);
                
            } else {
                // Close the file stream and delete emtpy zip file
                zipFileStream.close();
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }     
        } catch (Exception ex) {
            DirectoryServiceException dirE = new DirectoryServiceException("Unable to save zip file " + zipFileName);
            dirE.initCause(ex);
            throw dirE;
        }    
        // If got here that means there are no entries in the zip file
        return null;
        
    }



    /**
     * lists all the elements and folders recursively under path
     * 
     * path entry in the first HashMap will point to the folder object, the elements and their paths
     * will be in the subsequent HashMaps in the ArrayList
     * 
     * @param path the name of the folder
     * @param getFolders passed on to the folder listing at each level
     * @param getElements passed on to the recursive calls
     * @param extension passed on to the folder listing at each level
     * @return an ArrayList of HashMaps (root folder - path will be in the first HashMap)
     * @throws DirectoryServiceException
     */
    
    public ArrayList<HashMap> recursiveList(String path, boolean getFolders, boolean getElements, String extension)
    throws DirectoryServiceException
    {
        logDebugMessage(1024, "recursiveList " + path);
        m_FSInterfaceIsUsed = true;
        try
        {
            // The read lock is taken again on every recursion level and released in finally, so
            // the lock must allow a thread to hold it more than once.
            m_lock.readLock();    
                
            ArrayList<HashMap> recursiveResult = new ArrayList<HashMap>();
            
            HashMap pathAttributes = getMetaAttributes(path);

            // Only folders can be listed; an element path fails here. getMetaAttributes must
            // return a non-null map for this path.
            if ( pathAttributes.get("_FOLDER_NAME") == null ){
               throw new DirectoryServiceException(path + " is not a folder name");
            }
                        
            recursiveResult.add(pathAttributes);

            // Elements are always requested at this level; getElements is only passed on to the
            // recursive calls.
            ArrayList<HashMap> localResult = listFSAll(path, getFolders, true, extension);
            
            Iterator childrenIT = localResult.iterator();
            
            while (childrenIT.hasNext()) {
                
                HashMap childMap = (HashMap)childrenIT.next();
                String folderName = (String)(childMap.get("_FOLDER_NAME"));
                IElementIdentity elementID = (IElementIdentity)(childMap.get("_ELEMENT_IDENTITY"));
                
                // Subfolders are expanded in place, so each subfolder's own map comes before its
                // contents; with getFolders false no folder maps come back and only elements are
                // collected.
                if  (folderName !=null) {
                    recursiveResult.addAll(recursiveList(folderName, getFolders, getElements, extension));
                
                } else {
                    recursiveResult.add(childMap);
                }
            }
            
            return recursiveResult;

        }            
        finally
        {
            m_lock.releaseLock();
        }        
    }

    /**
     * Returns a file name only; the file is created by the caller under m_blobCopiesDir.
     */
    private synchronized String generateZipFileName() {
        // roll-over this counter to 0 before it reaches Integer.MAX_VALUE
        if (m_zipFileCounter + 1 == Integer.MAX_VALUE) {
            m_zipFileCounter = 0;
        }
        // Example: "filesZipFile_1700000000000_0". Synchronized, so concurrent zip requests in the
        // same millisecond still get different counters.
        return "filesZipFile_" + System.currentTimeMillis() + "_" + m_zipFileCounter++;
    }    
}
