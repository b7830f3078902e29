package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.DirIdentity;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.NextVersionToken;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.impl.DeltaView;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.PackedDirUtil;
import com.bradetec.mf.framework.directory.storage.StorageException;
import java.util.ArrayList;
import java.util.HashMap;

public class DirectoryService
    implements IDirectoryService, IPersistSubscribers , IDirectoryCacheService , IDebuggingMasks , ILogger {

    private static EntityName VIEW_ELEMENT_ENTITY_NAME;

   /**
    * Keeps the before and after image of an element.
    */

   private class BeforeAfterPair {
      IDirElement m_before;
      IDirElement m_after;

      BeforeAfterPair( IDirElement before, IDirElement after ) {
         m_before = before;
         m_after = after;
      }
   }

 
    /**
        The storage holding the directory.
    */
    private IStorage m_storage;
    
    /**
        The cache is used to handle all id requests.
    */
    private IDCache m_idCache;
    
    private NotificationManager m_notificationManager = null;
    private DSHandlers m_dsHandlers;
    private AuthenticationConfigManager m_authentication = null;
    private LogicalNameSpace m_logicalNameSpace;

    // controls the server side transactions.
    TransactionManager m_trManager = null;

    /**
        Used to controll access from multi threads.
    */

    ReadWriteLock m_lock;
   
    /**
     * Deletes a batch of elements that must share one parent directory. A packed directory is
     * removed in a single storage call; otherwise each name goes through the single-element
     * delete.
     */
    private void commonDeleteElements( String [] elementNames, boolean importDelete ) throws DirectoryServiceException { 
        logDebugMessage( 0x420, 
                         "deleteElements: " + elementNames.length + " are deleted."  );
        validateOpen();

        // An empty array returns before any name is validated or the lock is taken, so
        // elementNames[0] below is never read out of range.
        if (elementNames.length == 0) {
            return;
        }
        
        // The first name fixes the parent directory; every later name must match it or the whole
        // call fails before anything is deleted.
        EntityName firstName = validateName(elementNames[0]);      
        String parentDir = firstName.getParent();
      
        boolean packedDir = PackedDirUtil.underPackedDir( firstName );


        try {
            m_lock.writeLock();

            ArrayList nameList = new ArrayList();
            for (int i = 0; i < elementNames.length; i++) {

                EntityName eName = validateName(elementNames[i]);
                if (!eName.getParent().equals(parentDir)) {
                    throw new DirectoryServiceException(
                        "All deleted elements must be under the same directory.");
                }

                if (packedDir && m_authentication != null) {
                    m_authentication.okToModify(eName);
                }

                // Names missing from the cache are skipped silently, matching deleteElement; a
                // directory name fails the whole batch.
                Object id = m_idCache.get(eName);
                if (id == null) {
                    // ignore deleting something that doesn't exist. Same as
                    // deleteElement.
                } else if (!(id instanceof IElementIdentity)) {
                    throw new DirectoryServiceException('"' + elementNames[i]
                        + "\" is not an element.");
                } else {
                    nameList.add(eName);
                }
            }

            // was everything defined?
            if (nameList.size() == 0) {
                // Returning here skips the transaction entirely, so a batch of only missing names
                // changes nothing and notifies nothing.
                return;
            }
            
            EntityName[] eNames = new EntityName[nameList.size()];
            nameList.toArray(eNames);

            boolean transactOK = false;
            try {
                try {
                    m_trManager.join();

                    if (packedDir) {

                        ArrayList modifications = new ArrayList();
                        for (int i = 0; i < eNames.length; i++) {

                            // need to get the before image.
                            IElementIdentity id = (IElementIdentity)m_idCache.get(eNames[i]);
                            // Before images are read while the elements still exist, since storage
                            // deleteElements runs after this loop.
                            Element beforeImage = (Element) getElementAsIs(id.getName(), false);
                            Element deletedElement = (Element)Element.createDeletedElement(id);
                            String logicalName = storageToLogical(id.getName());
                            ModificationItem modItem = new ModificationItem(beforeImage, deletedElement,
                                logicalName, true);
                            modifications.add(modItem);
                        }

                        // Cache entries are removed only after the storage delete and notification
                        // succeed; a StorageException leaves the cache as it was.
                        m_storage.deleteElements(eNames);
                        m_notificationManager.addGroupNotification(modifications, true);

                        // only clear the cache on a successful storage deletion.
                        for (int i = 0; i < eNames.length; i++) {
                            m_idCache.remove(eNames[i]);
                        }

                    } else { // do it one at a time.
                        // The original name array is used here, so missing names are passed on and
                        // each returns null from the single delete.
                        for (int i = 0; i < elementNames.length; i++) {
                            commonDeleteElement(elementNames[i], null, importDelete );
                        }
                    }
                } catch (StorageException e) {
                    // convertException also logs the message.
                    throw convertException(e);
                }
            } catch (Throwable e) {
                m_trManager.leave(transactOK);
                throw e;
            }
            transactOK = true;
            m_trManager.leave(transactOK);
        } finally {
            m_lock.releaseLock();
        }
    }
    
    /**
     * Deletes a single element, optionally storing a view change with it.
     * Returns the identity of the deleted element, or null if it doesn't exist.
     */
    private IElementIdentity  commonDeleteElement(String elementName, IDeltaView view, boolean importDelete )
        throws DirectoryServiceException, VersionOutofSyncException {
        logDebugMessage( 0x420, "deleteElement " + elementName + " view " + view  );
        ModificationItem modItem = null;
        // The write lock is taken before joining the transaction and released only after leaving
        // it, so the delete and the view store are done inside one locked transaction.
        try {// the lock must be outside the transaction when the delete occurs.
            m_lock.writeLock();
            validateOpen();

            IDirElement viewElement = null;
            BeforeAfterPair pair = null;
            if (view != null) {
                // the view is sent as part of a transaction.
                pair = prepareToSet(((DeltaView) view).getElement(), null);
                viewElement = (IDirElement) pair.m_after;
            }

            EntityName eName = validateName(elementName);

            if (m_authentication != null) {
                m_authentication.okToModify(eName);
            }
            // see if the element specified exits.
            IIdentity id = (IIdentity)m_idCache.get(eName);
            // A missing element returns null instead of failing, so deleting a directory's
            // contents and then the directory does not trip over names already gone.
            if (id == null) {
                // don't throw an Exception since we may have no-op'd a dir when
                // deleting its contents.
                return null;
            }
            if (!(id instanceof IElementIdentity)) {
                throw new DirectoryServiceException('"' + elementName
                    + "\" is not an element.");
            }

            IElementIdentity elementId = (IElementIdentity)id;
            // Read without realizing, so the subclass and super flags and the system attributes
            // come from the stored element itself.
            Element oldElement = (Element) getElementAsIs(eName.getName(), false);
            Element oldRealized = null;
            Element beforeImage = oldElement;
            String logicalName = null;
            boolean transactOK = false;
            try {
                m_trManager.join();

                // A super element is refused before anything is changed, so its subclassed
                // elements are never left pointing at a missing super.
                if (oldElement.isSuperElement()) {
                    throw new DirectoryServiceException('"'
                        + elementName
                        + "\" is a super element, it can be deleted only after "
                        + "its sub-classed elements are unSubclassed or deleted.");
                }

                // a subclassed element is removed from its super first.
                if (oldElement.isSubclassedElement()) {
                    oldRealized = (Element) getElement(id.getName(), false);
                    beforeImage = oldRealized;
                    // The super element is updated before the storage delete; its notification is
                    // sent ahead of the deleted element's notice.
                    modItem = removeSubclassedFromSuper(oldElement.getSuperElementName(),
                        eName.getName());
                }

                // when importing, a large file element is left in the storage.
                boolean importingBlob = false;
                // Only an import delete checks for a large file state; an ordinary delete always
                // removes the element from storage.
                if ( importDelete ) {
                    IAttributeSet topSet = oldElement.getAttributes();
                    IAttributeSet systemAttrs = (IAttributeSet)topSet.getAttribute( "_MF_SYSTEM_ATTRIBUTES" );
                    if (systemAttrs != null ) {
                        // a large file state marks a large file element.
                        Integer state = (Integer) systemAttrs.getAttribute( "LARGE_FILE_STATE" );      
                        if ( state != null ) {
                            importingBlob = true;
                        }
                    }
                }

                // A large file element being deleted for import keeps its storage data, but its id
                // is still dropped from the cache below.
                if (!importingBlob) {
                    m_storage.deleteElement(eName);
                }
                
                m_idCache.remove(eName);

                if (m_logicalNameSpace != null) {
                    logicalName = storageToLogical(elementName);
                    if (logicalName != null) {
                        // delete this just to clean things up.
                        removePermissions(logicalName);
                    }
                }
                if (viewElement != null) {
                    storeInternal(VIEW_ELEMENT_ENTITY_NAME, viewElement);
                }
                transactOK = true;
            } catch (StorageException e) {
                // convertException also logs the message.
                throw convertException(e);
            } finally {
                // This runs in finally, so notifications are queued even when the storage delete
                // fails; the transaction outcome is passed to leave separately.
                if (modItem != null) {
                    // the super element change is notified first.
                    notifyMods(modItem, null);
                }
                // The deletion notice carries the realized before image when the element was
                // subclassed, so listeners see its inherited attributes rather than only its own.
                Element deletedElement = (Element)Element.createDeletedElement(elementId);
                ModificationItem modification = new ModificationItem(beforeImage, deletedElement,
                    logicalName, false);
                notifyMods(modification, createViewMod(view, pair) );
                m_trManager.leave(transactOK);
            }
            return elementId;
        } finally {
            m_lock.releaseLock();
        }
    }
    
    public IElementIdentity importDeleteElement(String elementName, IDeltaView view ) throws DirectoryServiceException,
         VersionOutofSyncException {
        return commonDeleteElement( elementName, view, true );
    }
    
    public IElementIdentity deleteElement(String elementName, IDeltaView view ) throws DirectoryServiceException,
        VersionOutofSyncException {
        return commonDeleteElement( elementName, view, false );
    }
    
    private ModificationItem createViewMod(IDeltaView view, BeforeAfterPair pair ) {
        if (view == null) {
           return null;
        }
        // create the view mod.
        return createViewMod(view, (Element) pair.m_before);
    }
    
    private ModificationItem createViewMod(IDeltaView view, Element beforeImage ) {
    
        if (view == null) {
            return null;
        }
        // create the view mod.
        return new ModificationItem((DeltaElement) ((DeltaView) view).getElement(), beforeImage);
    }
    

    public void createDirectory(String dirName) throws DirectoryServiceException {
        logDebugMessage( 0x420, "createDirectory " + dirName  );
        boolean transactionOk = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            validateOpen();

            // Backslash and vertical bar are rejected for directory names before the generic name
            // check.
            if (EntityName.containsAnyChar(dirName, "\\|")) {
                throw new DirectoryServiceException("Invalid name \"" + dirName + "\". "
                        + "Directory names cannot contain the characters: " + "\\|"  );
            }
            EntityName dName = validateName(dirName);

            if (m_dsHandlers != null && m_dsHandlers.getHandler(dName) != null) {
                throw new DirectoryServiceException(
                    dirName
                        + " is associated with a DS handler: "
                        + " Cannot create "
                        + dirName
                        + " - DS handlers are read-only."  );
            }

            IIdentity id = (IIdentity)m_idCache.get(dName);
            // An existing element or directory of the same name is refused; this check runs under
            // the write lock so two creators cannot both pass it.
            if (id != null) {
                throw new DirectoryServiceException('"' + dirName + "\" already exists.");
            }
            try {
                m_trManager.join();
                joinedTransaction = true;
                m_storage.createDirectory(dName);
                m_idCache.addDirectory(dName);
                transactionOk = true;
            } catch (StorageException e) {
                // convertException also logs the message.
                throw convertException(e);
            }
        } finally {
            // The helper is told whether join ran, so a failure before joining only releases the
            // lock.
            leaveTransactionAndReleaseLock(joinedTransaction, transactionOk);
        }

    }

    public void deleteDirectory(String dirName, IDeltaView view ) throws DirectoryServiceException {
        deleteDirectory( dirName, view, true );
    }
    
    /**
     * Recursive delete. topLevel is true only for the public entry point, so the domain closing is
     * started and ended once, not for each subdirectory.
     */
    private void deleteDirectory(String dirName, IDeltaView view, boolean topLevel ) throws DirectoryServiceException {
        logDebugMessage( 0x420, "deleteDirectory " + dirName + " view " + view  );
        validateOpen();
        EntityName dName = validateName(dirName);
        try {
            if (m_authentication != null) {
                // Permission to delete is checked before the write lock is taken; a refusal throws
                // before any state changes.
                m_authentication.okToDeleteDir(dName);
                if (topLevel) {
                    m_authentication.startClosingDomain(dName.getName());
                }
            }
            m_lock.writeLock();

            IDirElement viewElement = null;
            BeforeAfterPair pair = null;
            if (view != null) {
                // the view is sent as part of a transaction.
                pair = prepareToSet(((DeltaView) view).getElement(), null);
                viewElement = (IDirElement) pair.m_after;
            }
            
            boolean transactOK = false;
            try {
                m_trManager.join();
                // this will check if things exist - so we do this operation
                // after the transaction is joined.
                IIdentity[] ids = listAll(dirName);
                ArrayList elementsToDelete = new ArrayList();
                ArrayList dirsToDelete = new ArrayList();
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] instanceof IElementIdentity) {
                        elementsToDelete.add(ids[i].getName());
                    } else {
                        dirsToDelete.add(ids[i].getName());
                    }
                }

                String[] elementNames = new String[elementsToDelete.size()];
                elementsToDelete.toArray(elementNames);
                // Elements go first, then subdirectories recursively, then the now empty directory
                // itself through the non-recursive delete, which fails if anything is left.
                deleteElements(elementNames);
                for (int i = 0; i < dirsToDelete.size(); i++) {
                    deleteDirectory((String) dirsToDelete.get(i), null, false);
                }
                deleteDirectory(dirName);
                if (viewElement != null) {
                    storeInternal(VIEW_ELEMENT_ENTITY_NAME, viewElement);
                }
                if (view != null) {
                    notifyMods(createViewMod(view, pair), null);
                }
            } catch (Throwable e) {
                m_trManager.leave(transactOK);
                throw e;
            }
            transactOK = true;
            m_trManager.leave(transactOK);
        } finally {
            m_lock.releaseLock();
            // The domain closing ends in finally so it is never left open, even when the delete
            // fails.
            if (m_authentication != null && topLevel) {
                m_authentication.endClosingDomain();
            }
        }
    }

    /**
        This one is not recursive.
    */
    public void deleteDirectory(String dirName) throws DirectoryServiceException {
        logDebugMessage( 0x420, "deleteDirectory " + dirName  );
        boolean transactionOk = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            validateOpen();
            EntityName dName = validateName(dirName);

            IIdentity[] ids = listAll(dirName);

            // Any child, element or directory, makes this delete fail; callers must empty the
            // directory first.
            if (ids.length > 0) {
                throw new DirectoryServiceException(dirName + " is not empty.");
            }
            try {
                m_trManager.join();
                joinedTransaction = true;
                m_storage.deleteDirectory(dName);
                m_idCache.remove(dName);

                transactionOk = true;
            } catch (StorageException e) {
                // convertException also logs the message.
                throw convertException(e);
            }
            
        } finally {
            leaveTransactionAndReleaseLock(joinedTransaction, transactionOk);
        }
    }

    /**
        Creates a next version token from the ids remembered by the
        notification manager, or an empty one when there is no
        notification manager.
     */
    NextVersionToken createNextVersionToken(boolean replaceToLogicalNames) {
        
        HashMap tokenTable = null;
        
        if (m_notificationManager != null) {
           // The remembered ids are taken and reset in one call, so each token holds only ids
           // created since the last token.
           tokenTable = m_notificationManager.getAndResetNewIds();
        } else {
           tokenTable = new HashMap();
        }
        
        NextVersionToken token = new NextVersionToken(tokenTable);
        if (replaceToLogicalNames) {
            // m_logicalNameSpace must be set when replaceToLogicalNames is true; it is
            // dereferenced without a check.
            return token.replaceReferences(m_logicalNameSpace.createNameReplacer(false) );
        } else {
            return token;
        }
        
        
    }


    public INextVersionToken setElements(IBasicElement[] elements, String[] deleteList,
        IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException {
        return setElements(elements, deleteList, view, false);
    }
    
    
    /**
     * Returns clones of the elements when the whole array can be written in one bulk import, else
     * null. Every entry must be a whole element under the same packed directory as the first; one
     * delta or one other parent turns the bulk path off.
     */
    private IDirElement [] canBeDoneInBulk( IBasicElement [] elements ) throws DirectoryServiceException {
              
        boolean bulkImport = true;

        // a bulk write is possible only for whole elements in one packed directory.
        IDirElement [] dirElements = null;
        if (elements != null && elements.length > 0) {

            EntityName firstName = validateName(elements[0].getIdentity().getName());
            String parentDir = firstName.getParent();
            boolean packerDir = PackedDirUtil.underPackedDir( firstName );

            if (packerDir) {

                // Only the first name is checked for modify permission; the rest share its parent
                // directory.
                if (m_authentication != null) {
                    m_authentication.okToModify(firstName);
                }

                dirElements = new IDirElement[elements.length];


                for (int i = 0; i < elements.length; i++) {
                   
                    EntityName eName = validateName(elements[i].getIdentity().getName());

                    if (!(elements[i] instanceof IDirElement) || !eName.getParent().equals(parentDir)) {
                        bulkImport = false;
                        break;
                    } else {
                        // clone all the element so we have that cached for the storage write.
                        dirElements[i] = (IDirElement)((Element)elements[i]).createClone();
                    }
                }
                
            } else {
                bulkImport = false;
            }

        } else {
            bulkImport = false;
        }

        if (bulkImport ) { 
            return dirElements;
        }
        
        return null;
    }
    
    /**
     * Looser test than the private one: only checks that every element shares the packed parent of
     * the first. Null or empty gives false.
     */
    boolean canBeDoneInBulk( IDirElement [] elements  ) throws DirectoryServiceException {
              
        if (elements != null && elements.length != 0) {
            EntityName firstName = validateName(elements[0].getIdentity().getName());
            String parentDir = firstName.getParent();
            boolean packerDir = PackedDirUtil.underPackedDir( firstName );
            if (!packerDir) {
                return false;
            }
            for (int i = 0; i < elements.length; i++) {
                EntityName eName = validateName(elements[i].getIdentity().getName());
                if (!eName.getParent().equals(parentDir)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    INextVersionToken setElements(IBasicElement[] elements, String[] deleteList,
            IDeltaView view, boolean noBulk ) throws DirectoryServiceException,
            VersionOutofSyncException {
        
        IDirElement [] dirElements = null;
        
        // A delete list forces the per-element path, since the bulk import only writes elements.
        if ( !noBulk  && (deleteList == null || deleteList.length == 0) ) {
            dirElements =  canBeDoneInBulk( elements );
        }

        // these are all normal path based elements try doing a bulk 
        // conversion.
        if (dirElements != null ) { 
           
            HashMap idList = importFromList(dirElements, null, true);

            INextVersionToken viewToken = null;

            if (view != null) {
                viewToken = setViewGetToken(view);
            }

            // The bulk token merges the imported ids with the view's token when a view was given.
            return new NextVersionToken(idList, (NextVersionToken) viewToken);
        }

        boolean transactOK = false;
        NextVersionToken token = null;
        boolean startedRememberIDs = false;
        boolean joinedTransaction = false;
        try {
           m_lock.writeLock();
           
           if (m_notificationManager != null) {
              // Only the call that started remembering ids builds the token, so nested calls do
              // not reset ids an outer call is collecting.
              startedRememberIDs = m_notificationManager.rememberNewIds();
           } 
          
            m_trManager.join(); 
            joinedTransaction = true;
            
            if (deleteList != null) {
                for (int i = 0; i < deleteList.length; i++) {
                    if (deleteList[i] != null) {
                        // Deletes run before sets, so an element both deleted and set in one call
                        // ends up set.
                        deleteElement( deleteList[i], null );
                    }
                }
            }
    
            if (elements != null) {
                for (int i = 0; i < elements.length; i++) {
                    if (elements[i] != null) {
                        setElement(elements[i], null, true );
                    }
                }
            }
            
            if (view != null) {
               setView(view);
            }
    
            transactOK = true;
            
        } finally {
            if (startedRememberIDs) {
               // The token is built even when the transaction fails, which also resets the
               // remembered ids for the next caller.
               token = createNextVersionToken(false);
            } 

            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);

        }

        // Null when the notification manager is absent or another caller had already started
        // remembering ids.
        return token;
        
    }

    public INextVersionToken setElement(IBasicElement element, IDeltaView view)
            throws DirectoryServiceException, VersionOutofSyncException {
        
        NextVersionToken token = null;
        boolean startedRememberIDs = false;
        try {
            m_lock.writeLock();
            
            if (m_notificationManager != null) {
               startedRememberIDs = m_notificationManager.rememberNewIds();
            }
            
            setElement(element, view, true);
            
        } finally {

            if (startedRememberIDs) {

                token = createNextVersionToken(false);
            } 

            m_lock.releaseLock();
            
        }
        return token;
        
    }
    
    /**
     * notifySubclassSetting is passed to the subclassed path only; whole elements and super
     * elements ignore it.
     */
    private void setElement(IBasicElement element, IDeltaView view, boolean notifySubclassSetting)
            throws DirectoryServiceException, VersionOutofSyncException { 
        validateOpen();
        logDebugMessage( 0x420, "setElement " + element + " view " + view  );

        if (element == null) {
            throw new DirectoryServiceException("The element must not be null.");
        }

        try {
            m_lock.writeLock();

            if (m_authentication != null) {
                m_authentication.okToModify(element.getIdentity().getName());
            }
            IDirElement oldElement = null;
            boolean isSubClassed = false;
            boolean isSuper = false;

            if (element instanceof IDirElement) {
                if (((Element) element).isSuperElement()
                    || ((Element) element).isSubclassedElement()) {
                    // Whole elements reaching here are expected to be neither super nor subclassed
                    // elements; such a flag is treated as an internal error rather than a request
                    // failure.
                    throw new Error("should never happen.");
                }
                EntityName nameE = validateName(element.getIdentity().getName());

                if (m_dsHandlers != null && m_dsHandlers.getHandler(nameE) != null) {
                    throw new DirectoryServiceException(
                        nameE.getName()
                            + " is associated with a DS handler: "
                            + " Cannot set "
                            + nameE.getName()
                            + " - DS handlers are read-only."  );
                }
                IIdentity id = (IIdentity)m_idCache.get(nameE);
                if (id != null && id instanceof DirIdentity) {
                    throw new DirectoryServiceException('"'
                        + element.getIdentity().getName() + "\" directory exists.");
                }
                // a request to subclass is handled on the DS side.
                if (((Element) element).getSuperToSubclassFrom() != null) {
                    subclassOnDSSide((Element) element, view);
                    return;
                }
            } else {

                // A delta is matched against the stored element; a null result falls through to
                // setElementInternal with no old element.
                oldElement = (IDirElement) getElementAsIs(element.getIdentity().getName(), true);
                if (oldElement != null) {
                    IElementIdentity deltaIdentity = element.getIdentity();
                    IElementIdentity oldIdentity = oldElement.getIdentity();
                    // if they do not match by both name and creation time then we won't use it
                    // the element may have been deleted.
                    if (!oldIdentity.equalEntity(deltaIdentity)) {
                        throwVersionException(deltaIdentity.getName(),
                            "Element \"" + deltaIdentity.getName()
                                        + "\" with creation timestamp "
                                        + deltaIdentity.getCreationTimestamp()
                                        + " was not found."
                                        + " The creation timestamp in the directory is "
                                        + oldIdentity.getCreationTimestamp());
                    }
                    isSuper = ((Element) oldElement).isSuperElement(); 
                    isSubClassed = ((Element) oldElement).isSubclassedElement();
                }
            }

            if (isSubClassed) {
                setSubclassedElement((DeltaElement) element, (Element) oldElement, view, notifySubclassSetting );
            } else if (isSuper) {
                
                boolean transactOK = false;
                HashMap allNotifications = null;
                // The super element and its subclassed elements change in one transaction;
                // notifications are queued only after it commits, so a failure sends none.
                try {
                    m_trManager.join();
                    allNotifications = setSuperElement( (DeltaElement)element, (Element)oldElement, view);
                    transactOK = true;
                } finally {
                    m_trManager.leave(transactOK);
                }
                m_notificationManager.addNotifications( allNotifications );
                   
            } else {
                setElementInternal(element, oldElement, view, true);
            }
        } finally {
            m_lock.releaseLock();
        }
     
    }
        
}
