/*
 * Applies a client's batch of directory actions to the DirectoryService as one unit and returns a
 * next-version token. performActions takes the service's write lock, starts remembering new ids
 * and joins the transaction manager. It then alternates naming and execution: generateStorageNames
 * writes storage names into the action objects, and when naming fails partway, the actions before
 * the failure run first so that later actions can be named against their results. Dangling
 * references collected during execution are repaired, and the transaction is then left with a
 * commit or rollback flag. Permission checks run only when a framework context was given, and are
 * skipped for items under hierarchical configs created or deleted in the same batch.
 */
package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.directory.RepairNoStorageReferences;
import com.bradetec.mf.framework.directory.SharedPermissionChecks;

import java.util.ArrayList;

public final class ClientTransaction { 
    /**
     * Service whose lock, transaction manager and storage operations every action runs against.
     */
    DirectoryService m_ds;
    /**
     * Actions from the DSTransaction, in submission order; naming writes storage names into these
     * action objects, and performActionsInternal later reads them.
     */
    ArrayList m_actions;
    /**
     * Stays null when built without a framework context; every permission check below is guarded
     * by a null test, so such instances run all actions unchecked.
     */
    SharedPermissionChecks m_permissionChecks;
    /**
     * Index of the first action whose storage naming failed, or m_actions.size() after a fully
     * successful naming pass; starts at 0.
     */
    int m_namingFailedIndex;
    /**
     * Names of hierarchical config elements created in this batch plus their container paths,
     * consulted through getHierarchicalPath to skip per-item checks.
     */
    ArrayList m_hierarchicalCreates = new ArrayList();
    /**
     * Folder names deleted in this batch that isHierarchicalPath accepts; filled only when
     * permission checking is enabled.
     */
    ArrayList m_hierarchicalDeletes = new ArrayList();
    
    /**
     * Constructor to be used without a FrameworkComponentContext object.
     */
    ClientTransaction (DSTransaction transaction, DirectoryService ds) {
        m_ds = ds;
        m_actions = transaction.getActions();
    }
    
    /**
     * Constructor to be used when a FrameworkComponentContext is available. 
     */
    ClientTransaction (DSTransaction transaction, 
                       DirectoryService ds,
                       IFrameworkComponentContext context) {
        this(transaction, ds);
        // Adds permission checks on top of the context-free setup; everything else is shared with
        // the two-argument constructor.
        m_permissionChecks = 
            new SharedPermissionChecks(context, ds);
    }
    
    /**
     * Returns null for an empty batch, the result of createFSElements on the bulk path, and
     * otherwise the token built at the end; the write lock is released on every path that reaches
     * its try block.
     */
    INextVersionToken performActions () throws DirectoryServiceException {
        // don't synchronize if there are no actions.
        if (m_actions.size() == 0)
            return null;
        
        // Special logic - if there is only one createelements action 
        // and the elements no refs, no attachments, then they can be done in bulk.
        if (m_actions.size() == 1 && m_actions.get(0) 
                instanceof DSTransaction.CreateElements) {
            
            // The bulk path skips the transaction manager, id remembering and the hierarchical
            // search; storage names are assigned here with true as the flag, instead of during
            // generateStorageNames.
            DSTransaction.CreateElements createElements = 
                (DSTransaction.CreateElements)m_actions.get(0);
            
            if (m_ds.canBeDoneInBulk(createElements.m_elements)) {
                try { 
                    m_ds.m_lock.writeLock();
                    if (m_permissionChecks != null) {
                        // The whole array is checked before anything is created, so one denied
                        // element stops the batch before createFSElements runs.
                        m_permissionChecks.createFSElementsCheck(
                            createElements.m_elements);
                    }
                    return m_ds.createFSElements (createElements.m_elements, 
                        m_ds.assignStorageNames (createElements.m_elements, true));
                } finally {
                    m_ds.m_lock.releaseLock();
                }
            }
        }
        
        // Normal logic - WriteLock.
        boolean transactOK = false;       
        // These flags record how far setup got, so the finally block undoes only the steps that
        // happened: the token needs rememberNewIds, and leave needs join.
        boolean joinedTransaction = false;  
        INextVersionToken token = null;
           
        boolean startedRememberingIDS = false;
        
        try {
            m_ds.m_lock.writeLock();
            // remember any new id's, which will be used to create the next version
            // token. start remember the ids before joining transaction, so that
            // any id's accumulated during transaction can be used in the nextversion
            // token.
            startedRememberingIDS = m_ds.rememberNewIds();
            m_ds.m_trManager.join();
            joinedTransaction = true;
            
            ArrayList danglingRefList = new ArrayList();
            // Runs once over the whole list before any naming or execution, so the hierarchical
            // lists are complete when the first permission check consults them.
            searchForHierarchicalConfigs();
            
            // Names and runs all actions from index 0, splitting the list into rounds wherever
            // naming depends on an earlier action having run.
            nameAndActionLoop (0, danglingRefList);

            // danglingRefList is passed along to all the DS calls. For refs/blobs <=0,
            // we must try and do reference repair before committing.
            if (danglingRefList.size() > 0) {
                try {
                    // Exceptions from repair that are not DirectoryServiceException are rethrown
                    // as one holding only their toString text, keeping the method's declared
                    // exception type.
                    RepairNoStorageReferences.repairReferences(m_ds, 
                            danglingRefList);
                } catch (Exception e) {
                    if (e instanceof DirectoryServiceException) {
                        throw (DirectoryServiceException)e;
                    } else {
                        throw new DirectoryServiceException(e.toString());
                    }
                }
            }
            
            // Reached only when naming, every action and the repair all succeeded; this flag tells
            // leave whether to commit or roll back.
            transactOK = true;
        }
        finally {
            // commit/rollback and create the next version. 
            try {
                DirectoryServiceException commitException = null;
                if (startedRememberingIDS) {
                    // The token is built before leave, so it covers the ids remembered while the
                    // transaction was joined; it is built even when the work failed.
                    token = m_ds.createNextVersionToken(true);
                }
                if (joinedTransaction) {
                    try {
                        // The exception from leave is held until the token step has finished and
                        // then rethrown; thrown from this finally block, it takes the place of any
                        // exception already leaving the try block.
                        m_ds.m_trManager.leave(transactOK);                          
                    } catch (DirectoryServiceException dse) {
                        commitException = dse;
                    }
                }
                if (commitException != null) {
                    throw commitException;
                }
            } 
            finally {
                // The inner finally releases the lock even when token creation or leave throws.
                m_ds.m_lock.releaseLock();
            }
        } 
        // Null when rememberNewIds returned false.
        return token;
    }
    
    /**
     * Names as many actions as possible from startAt, runs the named prefix, then recurses from
     * the first action that could not be named. Each round either makes progress or rethrows.
     */
    private void nameAndActionLoop (int startAt, ArrayList danglingRefList) 
            throws DirectoryServiceException {
        
        try { 
            generateStorageNames (startAt);
        } catch (DirectoryServiceException e) { 
            // A failure at startAt means no earlier action in this round could help, so a retry
            // would fail the same way; a later failure is swallowed and handled by running the
            // prefix first.
            if (startAt == m_namingFailedIndex) {
                // If the failed object is the first object that was processed,
                // there is nothing to do here. throw the exception up the context.
                // This is likely to happen when one or more references in the transaction
                // do not exist.
                throw e;
            }
        }
        
        if (m_namingFailedIndex < m_actions.size()) {
            // Example: for [CreateElement /a, CloneElement1 from /a], naming fails at 1 because /a
            // is not in the directory yet, so action 0 runs, and the recursion then names and runs
            // action 1.
            performActionsInternal (startAt, m_namingFailedIndex - 1, danglingRefList); 
            nameAndActionLoop (m_namingFailedIndex, danglingRefList);
        } else {
            // Every remaining action was named, so run them through to the end of the list.
            performActionsInternal (startAt, m_actions.size() - 1, danglingRefList);
        }
    }
    
    /**
     * Runs actions startIndex..endIndex inclusive, in order, each as an optional permission check
     * followed by the matching DirectoryService call; action types not listed here are passed
     * over.
     */
    private void performActionsInternal (int startIndex, int endIndex, ArrayList danglingRefList) 
        throws DirectoryServiceException {

        // Holds the type being run so that a failure can be reported with its action name.
        String actionName = null;
        try {
            
            
            for (int i = startIndex; i <= endIndex; i++) {
                if (m_actions.get(i) instanceof DSTransaction.UpdateElement) {
                    DSTransaction.UpdateElement action = 
                        (DSTransaction.UpdateElement) m_actions.get (i);
                    actionName = "UpdateElement";
                    
                    // With m_doNotUpdateIfEmpty set and an empty delta, nothing is written; only
                    // the versions are compared.
                    if (action.m_doNotUpdateIfEmpty && action.m_element.emptyDelta()) {
                            // compare versions and see if we need to throw a
                            // VersionOutOfSync exception
                            IElementIdentity elementID = 
                                action.m_element.getIdentity();
                            
                            IElementIdentity dsID = m_ds.getFSIdentity(elementID.getName());
                            // A missing element counts as out of sync; e.g. directory version 4
                            // against delta version 5 gives "Directory version: 4  Delta version:
                            // 5".
                            if ( dsID == null || !dsID.equalVersion(elementID)) {
                                String dsVersion = (dsID == null ? null : 
                                                    new Long(dsID.getVersion()).toString());
                                m_ds.throwVersionException(elementID.getName(),
                                                         "Directory version: " +
                                                         dsVersion + 
                                                         "  Delta version: " +
                                                         elementID.getVersion());
                            }
                    } else { 
                            // Standard Logic
                            if (m_permissionChecks != null) {
                                    m_permissionChecks.updateFSElementCheck(
                                    action.m_element.getIdentity().getName()); 
                            }
                            // References the update cannot resolve go into the shared list and are
                            // repaired after all actions have run.
                            m_ds.updateFSElement(action.m_element, danglingRefList);
                    }
                } else if( m_actions.get(i) instanceof DSTransaction.SetAttributes ) {
                    actionName = "SetAttributes";
                    DSTransaction.SetAttributes action = (DSTransaction.SetAttributes) m_actions.get(i);
                    
                    if (m_permissionChecks != null) {
                        String attrObjectName = action.m_name;

                        // Attributes on an item under a hierarchical config created in this batch
                        // skip their own check.
                        String possibleParent = m_ds.getHierarchicalPath(
                                attrObjectName, m_hierarchicalCreates);

                        if (possibleParent == null) { 
                            m_permissionChecks.setMetaAttributesCheck(attrObjectName); 
                        }
                    }
                    m_ds.setMetaAttributes(action.m_name, action.m_attributes);   

                } else if (m_actions.get(i) instanceof DSTransaction.CreateElement) {
                    actionName = "CreateElement"; 
                    DSTransaction.CreateElement action = 
                        (DSTransaction.CreateElement) m_actions.get (i);
                    
                    if (m_permissionChecks != null) {
                        String createElementName = action.m_element.getIdentity().getName();
                        String possibleParent = m_ds.getHierarchicalPath(
                                createElementName, m_hierarchicalCreates);
                      
                        // The hierarchical root itself, whose match equals its own name, is still
                        // checked; only elements contained in it are exempt.
                        if (possibleParent == null ||
                            possibleParent.equals(createElementName)) {
                            m_permissionChecks.createFSElementsCheck(
                                new IDirElement[]{action.m_element});
                        }
                    }
                    // Uses the storage name filled in by generateStorageNames for this action.
                    m_ds.createFSElement (action.m_element, action.m_newStorageName,
                            danglingRefList);

                } else if (m_actions.get(i) instanceof DSTransaction.CreateElements) {
                    actionName = "CreateElements";
                    DSTransaction.CreateElements action = 
                        (DSTransaction.CreateElements) m_actions.get (i);
                    
                    if (m_permissionChecks != null) {
                        m_permissionChecks.createFSElementsCheck (action.m_elements);
                    }
                    // Uses the names assigned during generateStorageNames with false as the flag,
                    // unlike the bulk path.
                    m_ds.createFSElements (action.m_elements, action.m_newStorageNames);
                } else if (m_actions.get(i) instanceof DSTransaction.CreateFolder) {
                    actionName = "CreateFolder";
                    DSTransaction.CreateFolder action = 
                        (DSTransaction.CreateFolder) m_actions.get (i);
                    
                    if (m_permissionChecks != null) {
                        String possibleParent = m_ds.getHierarchicalPath(
                                action.m_folderName, m_hierarchicalCreates);

                        // The folder check is skipped whenever the folder matches a hierarchical
                        // create.
                        if (possibleParent == null) { 
                            m_permissionChecks.createFolderCheck(action.m_folderName, action.m_existingOk);
                        }
                    }
                    m_ds.createFolder(action.m_folderName, action.m_existingOk);
                } else if (m_actions.get(i) instanceof DSTransaction.DeleteFolder) {
                    actionName = "DeleteFolder";
                    DSTransaction.DeleteFolder action = 
                        (DSTransaction.DeleteFolder) m_actions.get (i);
                    
                    if (m_permissionChecks != null) {
                        String possibleParent = m_ds.getHierarchicalPath(
                                action.m_folderName, m_hierarchicalDeletes);
                      
                        // Only folders inside a hierarchical delete are exempt; the deleted
                        // hierarchical folder itself is still checked.
                        if (possibleParent == null ||
                            possibleParent.equals(action.m_folderName)) {
                            m_permissionChecks.deleteFolderCheck(action.m_folderName);
                        }
                    }
                    m_ds.deleteFolder(action.m_folderName);
                } else if (m_actions.get(i) instanceof DSTransaction.AttachBlob) {
                    actionName = "AttachBlob";
                    DSTransaction.AttachBlob action = 
                        (DSTransaction.AttachBlob) m_actions.get (i);
                    if (m_permissionChecks != null) {
                        m_permissionChecks.attachFSBlobCheck(
                            action.m_element.getIdentity().getName());
                    }
                    // A stream, when present, is used in preference to m_blob.
                    if (action.m_stream != null) {
                        m_ds.attachFSBlobInternal(action.m_element, 
                                action.m_stream, action.m_newStorageName,
                                danglingRefList);
                    } else {
                        m_ds.attachFSBlobInternal(action.m_element, 
                                action.m_blob, action.m_newStorageName, 
                                danglingRefList);
                    }
                } else if (m_actions.get(i) instanceof DSTransaction.AppendBlob) {
                    actionName = "AppendBlob";
                    DSTransaction.AppendBlob action = 
                        (DSTransaction.AppendBlob) m_actions.get (i);
                    if (m_permissionChecks != null) {
                        m_permissionChecks.appendFSBlobCheck(
                            action.m_element.getIdentity().getName());
                    }
                    // m_newStorageName is either a new name or a temp-blob name translated during
                    // naming, chosen by m_src.
                    m_ds.appendFSBlobInternal(action.m_element, 
                            action.m_blob, action.m_src, action.m_newStorageName,
                            danglingRefList);
                } else if (m_actions.get(i) instanceof DSTransaction.SubclassElement) {
                    actionName = "SubclassElement";
                    DSTransaction.SubclassElement action = 
                        (DSTransaction.SubclassElement) m_actions.get (i);
                    
                    if (m_permissionChecks != null) {
                        m_permissionChecks.subclassFSElementCheck(
                            action.m_delta.getIdentity().getName(),
                            action.m_newElementPath);
                    }
                    m_ds.subclassFSElementInternal (action.m_delta, action.m_newElementPath, 
                            action.m_newStorageName);
                } else if (m_actions.get(i) instanceof DSTransaction.CloneElement0) {
                    actionName = "CloneElement0";
                    DSTransaction.CloneElement0 action = 
                        (DSTransaction.CloneElement0) m_actions.get (i);
                    
                    if (m_permissionChecks != null) {
                        m_permissionChecks.cloneFSElementCheck(
                            action.m_delta.getIdentity().getName(),
                            action.m_newElementPath);
                    }
                    // CloneElement0 clones from the delta and CloneElement1 from a source path;
                    // the unused source is passed as null.
                    m_ds.cloneFSElementInternal(action.m_delta, null, 
                            action.m_newElementPath, action.m_createTemplate,
                            action.m_newStorageName);
                } else if (m_actions.get(i) instanceof DSTransaction.CloneElement1) {
                    actionName = "CloneElement1";
                    DSTransaction.CloneElement1 action = 
                        (DSTransaction.CloneElement1) m_actions.get (i);
                    
                    if (m_permissionChecks != null) {
                        m_permissionChecks.cloneFSElementCheck(
                            action.m_sourcePath, action.m_newElementPath);
                    }
                    m_ds.cloneFSElementInternal (null, action.m_sourcePath, action.m_newElementPath,
                    action.m_createTemplate, action.m_newStorageName);
                } else if (m_actions.get(i) instanceof DSTransaction.DeleteElement) {
                    actionName = "DeleteElement";
                    DSTransaction.DeleteElement action = 
                        (DSTransaction.DeleteElement) m_actions.get (i);
                    if (m_permissionChecks != null) {
                        String possibleParent = m_ds.getHierarchicalPath(
                               action.m_elementName, m_hierarchicalDeletes);

                       
                        // Any match in m_hierarchicalDeletes skips the element check.
                        if (possibleParent == null ) { 
                            m_permissionChecks.deleteFSElementCheck(action.m_elementName);
                        }
                    }
                    m_ds.deleteFSElement (action.m_elementName);
                } else if (m_actions.get(i) instanceof DSTransaction.Rename) {
                    actionName = "Rename";
                    DSTransaction.Rename action = 
                        (DSTransaction.Rename) m_actions.get (i);
                    if (m_permissionChecks != null) {
                        m_permissionChecks.renameCheck(
                            action.m_oldName, action.m_newName);
                    }

                    m_ds.rename(action.m_oldName, action.m_newName);
                } else if (m_actions.get(i) instanceof DSTransaction.DetachBlob) {
                    actionName = "DetachBlob";
                    DSTransaction.DetachBlob action = 
                        (DSTransaction.DetachBlob) m_actions.get (i);
                    
                    if (m_permissionChecks != null) {
                        m_permissionChecks.detachFSBlobCheck(
                            action.m_delta.getIdentity().getName());
                    }
                    m_ds.detachFSBlob (action.m_delta);
                }
            }
        } 
        catch (DirectoryServiceException dirE) {
            // The rethrown exception prefixes the action name, e.g. "Rename action failed in
            // ClientTransaction: " plus the original message; it is always the base
            // DirectoryServiceException type, with the linked exception carried over.
            String previousMessage = dirE.getMessage();
            String newMessage = "";
            if (actionName != null) {
                newMessage = actionName + " action failed in ClientTransaction";
                if (previousMessage != null && previousMessage.length() > 0) {
                    newMessage = newMessage + ": " + previousMessage;
                }
            } else {
                // actionName is null only when the failure came before any recognised action
                // started.
                newMessage = previousMessage;
            }
            Exception linked = dirE.getLinkedException();
            DirectoryServiceException newE = new DirectoryServiceException(newMessage);
            newE.setLinkedException(linked);
            throw newE;
        }
    }
    
    /**
     * Search transaction actions for hierarchically created or deleted config
     * elements, so that individual checks can be bypassed for their hierarchically
     * contained elements.  WARNING: This MUST be called with proper synchronization.
     * Called from performActions.
     */
    void searchForHierarchicalConfigs () throws DirectoryServiceException {
        // With checks absent or disabled, both hierarchical lists stay empty.
        if (m_permissionChecks == null ||
            !m_permissionChecks.isPermissionsCheckingEnabled()) {
            return;
        }
        for (int i = 0; i < m_actions.size(); i++) {
            if (m_actions.get(i) instanceof DSTransaction.CreateElement) {
                DSTransaction.CreateElement action = 
                    (DSTransaction.CreateElement) m_actions.get (i);
                IElementIdentity id = action.m_element.getIdentity();
                
                // Whether an element is hierarchical is decided by its release version and type,
                // not by its path.
                if (m_ds.isHierarchicalConfig
                   (id.getReleaseVersion(), id.getType())) {
                    String idString = id.getName();
                    m_hierarchicalCreates.add(idString);
                    // Add the container path as well here.
                    m_hierarchicalCreates.add(idString.substring(0, idString.lastIndexOf('/')));
                }
             } 
             else if (m_actions.get(i) instanceof DSTransaction.DeleteFolder) {
                 DSTransaction.DeleteFolder action = 
                     (DSTransaction.DeleteFolder) m_actions.get (i);     
                 String idString = action.m_folderName;
                 // Folder deletes are matched by path rather than by element type.
                 if (m_ds.isHierarchicalPath(idString)) {
                     m_hierarchicalDeletes.add(idString);
                 }        
             }
         }  
    }
    
    /**
     * Generates storage names for elements which need them. 
     * @throws DirectoryServiceException
     */
    void generateStorageNames (int startIndex) 
            throws DirectoryServiceException {

        // Naming starts at startIndex and stops at the first failure; actions named earlier keep
        // their names.
        for (int i = startIndex; i < m_actions.size(); i++) {
            try {
                if (m_actions.get(i) instanceof DSTransaction.CreateElement) {
                    DSTransaction.CreateElement action = 
                        (DSTransaction.CreateElement) m_actions.get (i);
                    action.m_newStorageName = m_ds.assignStorageName (action.m_element);
                } else if (m_actions.get(i) instanceof DSTransaction.CreateElements) {
                    DSTransaction.CreateElements action = 
                        (DSTransaction.CreateElements) m_actions.get (i);
                    action.m_newStorageNames = m_ds.assignStorageNames (action.m_elements,
                            false);
                } else if (m_actions.get(i) instanceof DSTransaction.SubclassElement) {
                    DSTransaction.SubclassElement action = 
                        (DSTransaction.SubclassElement) m_actions.get (i);
                    // Subclass and CloneElement0 name the new path using the type of the delta.
                    action.m_newStorageName = m_ds.assignStorageName (action.m_newElementPath,
                            action.m_delta.getIdentity().getType());
                } else if (m_actions.get(i) instanceof DSTransaction.CloneElement0) {
                    DSTransaction.CloneElement0 action = 
                        (DSTransaction.CloneElement0) m_actions.get (i);
                    action.m_newStorageName = m_ds.assignStorageName (action.m_newElementPath,
                            action.m_delta.getIdentity().getType());
                } else if (m_actions.get(i) instanceof DSTransaction.CloneElement1) {
                    DSTransaction.CloneElement1 action = 
                        (DSTransaction.CloneElement1) m_actions.get (i);                 
                    // The source must already exist in the directory; a source created earlier in
                    // the same batch exists only after its action has run, which is why
                    // nameAndActionLoop retries.
                    IElementIdentity id = m_ds.getFSIdentity (action.m_sourcePath);
                    if (id == null) {
                        throw new DirectoryServiceException("CloneElement source " +
                            action.m_sourcePath + " has not been defined yet");
                    }
                    String type = id.getType();
                    action.m_newStorageName = m_ds.assignStorageName (action.m_newElementPath, type);
                } else if (m_actions.get(i) instanceof DSTransaction.AttachBlob) {
                    DSTransaction.AttachBlob action = 
                        (DSTransaction.AttachBlob) m_actions.get (i);
                    // Elements handled by a handler, and elements that are not IDirElement, get no
                    // storage name here.
                    if ((action.m_element instanceof IDirElement) && !m_ds.isHandledByHandler(action.m_element)) {    
                        action.m_newStorageName = m_ds.assignStorageName (action.m_element);
                    }
                } else if (m_actions.get(i) instanceof DSTransaction.AppendBlob) {
                    DSTransaction.AppendBlob action = 
                        (DSTransaction.AppendBlob) m_actions.get (i);
                    if (!m_ds.isHandledByHandler(action.m_element)) {
                       // With m_src 0 a fresh storage name is assigned; any other value maps the
                       // element's temp-blob logical name to its storage name.
                       if ((action.m_element instanceof IDirElement) && action.m_src == 0) {  
                           action.m_newStorageName = m_ds.assignStorageName (action.m_element);
                       } else if ((action.m_element instanceof IDirElement) && 
                                   (action.m_src != 0)) {
                           String tempLogicalName = action.m_element.getIdentity().getName();
                           // tempBlob names are still final names. Change to storage name.
                           action.m_newStorageName = m_ds.tempBlobLogicalToStorage( tempLogicalName );
                       }
                    }    
                }
            } catch (DirectoryServiceException e) {
                // Recorded before rethrowing so nameAndActionLoop knows which prefix it can
                // execute.
                m_namingFailedIndex = i;
                throw e;
            }
        }
        
        // if we got this far, all actions have their storage names assigned
        m_namingFailedIndex = m_actions.size();
    }
}
