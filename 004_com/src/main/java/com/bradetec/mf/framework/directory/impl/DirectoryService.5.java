package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.Identity;
import com.bradetec.mf.common.config.impl.NextVersionToken;
import com.bradetec.mf.common.config.impl.VersionMisMatchException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceClosedException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.impl.DeltaView;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.StorageException;

/**
 * Directory service over pluggable storage. Writes take m_lock's write lock and release it in
 * finally; close() additionally synchronizes on the instance.
 */
public class DirectoryService implements IDirectoryService, IPersistSubscribers, IDirectoryCacheService,
        IDebuggingMasks, ILogger {

    private static EntityName LOCK_ELEMENT_ENTITY_NAME;
    private static EntityName BACKUP_ELEMENT_ENTITY_NAME;
    private static EntityName OPEN_ELEMENT_ENTITY_NAME;
    private static EntityName IDCACHE_ELEMENT_ENTITY_NAME;

    private IStorage m_storage;
    private IStorage m_blobStorage;
    private IStorage m_systemStorage;
    private boolean m_open;

    private IDCache m_idCache;
    private NotificationManager   m_notificationManager = null;
    private AuthenticationConfigManager m_authentication = null;
    private LocalListener m_localListener = null;

    private boolean m_noContainer;
    private boolean m_useFS_STORAGE;
    private boolean m_usePSE_STORAGE;

    TransactionManager m_trManager = null;
    ReadWriteLock m_lock;

    public INextVersionToken
    setViewGetToken(IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException {
        logDebugMessage(1056, "setViewGetToken");
        NextVersionToken token = null;
        boolean startedRememberIDs = false;
        try {
            // The write lock is taken before remembering ids so that no other writer's new ids get
            // mixed into this token.
            m_lock.writeLock();
            if (m_notificationManager != null)
                startedRememberIDs = m_notificationManager.rememberNewIds();
            setElement(((DeltaView)view).getElement(), null);
        } finally {
            // The token is built in finally, so it is created even if setElement throws, but only
            // when this call started remembering new ids. If another caller had already started,
            // null is returned.
            if (startedRememberIDs)
                token = createNextVersionToken(false);
            m_lock.releaseLock();
        }
        return token;
    }



    /**
     * Copies an element under a new name, optionally applying a delta
     * and optionally marking the copy as a template.
     */
    public IDirElement
    cloneElement(String elementName, String newName,boolean createTemplate,
            IDeltaView view)
            throws DirectoryServiceException, VersionOutofSyncException {
        return cloneElementInternal(null, elementName, newName, createTemplate, view);
    }

    public IDirElement
    cloneElement(IBasicElement delta, String newName,boolean createTemplate,
            IDeltaView view)
            throws DirectoryServiceException, VersionOutofSyncException {
        return cloneElementInternal(delta, null, newName, createTemplate, view);
    }

    public IDirElement
    cloneElement(String elementName, String newName, IDeltaView view)
            throws DirectoryServiceException, VersionOutofSyncException {
        return cloneElementInternal(null, elementName, newName, false, view);
    }

    public IDirElement
    cloneElement(IBasicElement delta, String newName, IDeltaView view)
            throws DirectoryServiceException, VersionOutofSyncException {
        return cloneElementInternal(delta, null, newName, false, view);
    }

    /**
     * Exactly one of delta and oldName is non-null. When a delta is given, its identity names the
     * source element.
     */
    private IDirElement
    cloneElementInternal(IBasicElement delta, String oldName, String newName,
                         boolean createTemplate, IDeltaView view)
            throws DirectoryServiceException, VersionOutofSyncException {

        String elementName = (delta != null)? delta.getIdentity().getName() : oldName;
        // Only the output of doneUpdate() is accepted. Any other IBasicElement is rejected before
        // the lock is taken.
        if ((delta != null) && !(delta instanceof IDeltaElement)) {
            throw new DirectoryServiceException("The delta parameter must be the" +
                                                " modified result of IDirElement.doneUpdate().");
        }
        logDebugMessage(1056, "cloneElement from " + elementName + " to " + newName);
        try {
            m_lock.writeLock();
            // Authorization is checked against the target name, not the source name.
            if (m_authentication != null)
                m_authentication.okToModify(newName);

            // A null here means the source was removed after the caller read it.
            Element original = (Element)getElementAsIs(elementName, false);
            if (original == null)
                throw new DirectoryServiceException('"' + elementName + "\" was deleted.");


            DeltaElement deltaClone = null;
            // Without a container the caller's delta object is not modified, because applying and
            // re-identifying work on a private copy.
            if (m_noContainer && delta != null) {
                // Work on a copy of the caller's delta
                deltaClone = ((DeltaElement) delta).createClone();
            } else {
                deltaClone = (DeltaElement)delta;
            }

            // Sub-classed elements are rebuilt from their super element's stored subclassing delta
            // rather than copied directly. For that reason they cannot become templates.
            if (original.isSubclassedElement()) {
                if (createTemplate) {
                    throw new DirectoryServiceException(
                        "Cannot create a template from sub-classed element \""
                                                        + elementName + "\".");
                }
                return cloneSubclassedElement(original, deltaClone, newName, view);
            }

            boolean cloningSuper = original.isSuperElement();
            boolean isTemplate = original.isTemplate();
            Element newElement = (Element)original.createWritableClone();
            if (deltaClone != null) {
                newElement.doApplyDelta(deltaClone);
                if (createTemplate && !isTemplate) {
                    newElement.setTemplate();
                }
                // A delta that carries a super element name came from doneUpdateForSubclassing(),
                // which cannot be used to clone.
                if (newElement.getSuperElementName() != null) {
                    throw new DirectoryServiceException(
                       "doneUpdateForSubclassing() was called rather than doneUpdate().");
                }
                newElement.setReadOnly(false);
            } else if (createTemplate && !isTemplate) {
                newElement.setTemplate();
            }

            Identity id = (Identity)newElement.getIdentity();
            id.setName(newName);
            ((ElementIdentity)id).setVersion(0L);
            // A cloned super element is passed through cleanupSuperElement before it is stored.
            if(cloningSuper)
            	newElement = cleanupSuperElement(newElement, true, false);
            setElement(newElement, view);
            // The stored copy is re-read, so the caller gets what setElement actually persisted.
            return getElement(newName, true);
        } catch (VersionMisMatchException e) {
            throwVersionException(elementName,
                                  elementName + " was modified by another application.");
            return null;
        } finally {
            m_lock.releaseLock();
        }
    }

    private IDirElement
    cloneSubclassedElement(Element original, DeltaElement delta, String newName, IDeltaView view)
            throws DirectoryServiceException, VersionOutofSyncException {

        IElementIdentity originalID = original.getIdentity();

        // The view is captured before any change so that createViewMod can compute the view
        // difference afterwards.
        Element oldView = (Element)getElement("/_MFSchema/view", false);

        String originalName = originalID.getName();
        // The caller's delta must have been made against the current version of the original.
        // Otherwise it is rejected before anything is written.
        if (delta != null
            && delta.getIdentity().getVersion() != originalID.getVersion()) {
            throwVersionException(originalName,
                                  originalName + " was modified by another application.");
        }

        String superName = original.getSuperElementName();
        Element superElement = (Element)getElementAsIs(superName, true);
        if (superElement == null) {
            throw new DirectoryServiceException("The super element \"" + superName +
                                                "\" of \"" + originalName + "\" is missing.");

        }
        byte[] deltaBytes = superElement.getSubclassedDelta(originalName);
        if (deltaBytes == null) {
            throw new DirectoryServiceException("The super element \"" + superName +
                                                "\" of \"" + originalName +
                                                "\" does not contain the sub-classing information.");
        }
        DeltaElement subclassingDelta = null;
        DeltaElement subclassingDeltaCopy;
        subclassingDelta = DeltaElement.fromBytes(deltaBytes);
        // Copy the stored subclassing delta and give it the super element's current version
        subclassingDeltaCopy = subclassingDelta.createClone();
        ((ElementIdentity) subclassingDeltaCopy.getIdentity()).setVersion(superElement.getIdentity().getVersion());

        // With no extra delta, the subclass is realized in one step that handles its own
        // notifications (last argument true).
        if (delta == null) {
            return (Element)subclassElement(subclassingDeltaCopy, newName, view, true);
        }
        boolean transactOK = false;
        Element realizedElement = null;
        try {
            // The two steps (realize, then apply the caller's delta) run in one transaction. If
            // either fails, leave(false) undoes both.
            m_trManager.join();
            Element realizedFirstPhase =
                (Element)subclassElement(subclassingDeltaCopy, newName, view, false);
            DeltaElement deltaCopy = delta.createClone();
            // The caller's delta gets the new element's identity, so it applies to the copy and
            // not to the original.
            deltaCopy.setIdentity(((ElementIdentity) realizedFirstPhase.getIdentity()).createClone());
            setElement(deltaCopy, null, false);
            transactOK = true;
        } finally {
            // Notifications are sent only on success and before leave, so listeners see a single
            // modification for the combined change.
            if (transactOK) {
                realizedElement = (Element)getElement(newName, false);
                // reproduce the needed notifications
                notifyMods(new ModificationItem(realizedElement),
                           createViewMod(view, oldView));
            }
            m_trManager.leave(transactOK);
        }
        return (IDirElement)realizedElement.createWritableClone();
    }

    private Element
    doRealizeSub(Element superElement, byte[] deltaBytes, DeltaElement delta, String newName, IElementIdentity subID) {
        try {
        	return doRealizeSub0(superElement, deltaBytes, delta, newName, subID);
        } catch (VersionOutofSyncException e) {
            // This overload is used where no out-of-sync error is expected. If one occurs, it is
            // escalated to an unchecked Error.
            throw new Error(e.toString());
        }
    }

    private Element
    doRealizeSub(Element superElement, DeltaElement delta, String newName) throws VersionOutofSyncException {
         return doRealizeSub0(superElement, null, delta, newName, null);
     }
    
    private Element
    doRealizeSub0(Element superElement, byte[] deltaBytes, DeltaElement delta, String newName, IElementIdentity subID)
         throws VersionOutofSyncException {
        // Without a container the delta is copied so the caller's instance is left unchanged.
        if (m_noContainer)
            delta = delta.createClone();
        try {
        	Element newElement = (Element)superElement.createWritableClone();
        	newElement = cleanupSuperElement(newElement, true, true);
            Identity id = (Identity)newElement.getIdentity();
            // When an identity is supplied, the new element takes the delta's version so
            // doApplyDelta matches. That identity later replaces the whole identity.
            if (subID != null) {
                ((ElementIdentity)id).setVersion(delta.getIdentity().getVersion());
            }
            newElement.doApplyDelta(delta);
            id.setName(newName);
            if (deltaBytes != null) {
                newElement.setSubclassingDelta(deltaBytes);
            }
            // A brand-new subclass starts at version 1 with the current time as its creation
            // timestamp.
            if (subID == null) {
                initializeElementVersion((ElementIdentity)id);
            }
            if (subID != null) {
                newElement.setNewIdentity(((ElementIdentity)subID).createClone());
            }
            return newElement;
        } catch (VersionMisMatchException e) {
            throwVersionException(delta.getIdentity().getName(),
                                  delta.getIdentity().getName() + " was modified by another application.");
            return null;
        }
    }

    static void initializeElementVersion(ElementIdentity id) {
        id.setVersion(1L);
        id.setCreationTimestamp(System.currentTimeMillis());
    }

    public void close() throws DirectoryServiceException {
        logDebugMessage(1024, "close");
        close(true);
    }

    public void
    close(boolean normalClose) throws DirectoryServiceException {
        close(normalClose, false);
    }

    /**
     * Calling close again has no effect, because m_storage is nulled at the end. An abnormal close
     * keeps the open/lock markers unless forceDeleteLock removes the FS lock element.
     */
    public synchronized void
    close(boolean normalClose, boolean forceDeleteLock) throws DirectoryServiceException {
        if (m_storage == null)
            return;


        if (m_authentication != null)
            m_authentication.close();
        boolean storageClosed = false;
        boolean systemClosed = false;
        try {
        	// The write lock is taken only when none is held yet. The finally block always
        	// releases it.
        	if (!m_lock.hasNoWriteLock())
        		m_lock.writeLock();


        	try {


                if (m_trManager != null)
                    m_trManager.close();


                // With PSE storage, the marker updates below are grouped into one transaction, but
                // only when something will be written.
                if (m_usePSE_STORAGE)
                    if (normalClose || forceDeleteLock)
                        m_storage.startTransaction();
                if (normalClose) {
                    // The old id cache element is deleted before the current cache is saved in its
                    // place, so a stale copy does not survive.
                    m_storage.deleteElement(IDCACHE_ELEMENT_ENTITY_NAME, true);
                    if (m_idCache != null)
                        m_storage.setElement(IDCACHE_ELEMENT_ENTITY_NAME,
                                          m_idCache.wrapAsElement("/_MFSystem/idcache"));


                    m_storage.deleteElement(BACKUP_ELEMENT_ENTITY_NAME, true);

                    if (m_useFS_STORAGE)
                        m_storage.deleteElement(LOCK_ELEMENT_ENTITY_NAME, true);
                    // The open marker is removed last among the markers. A later open that still
                    // finds it would see an abnormal shutdown.
                    m_storage.deleteElement(OPEN_ELEMENT_ENTITY_NAME, true);
                }
                if (!normalClose && forceDeleteLock && m_useFS_STORAGE) {
                    m_storage.deleteElement(LOCK_ELEMENT_ENTITY_NAME, true);
                }
                if (m_usePSE_STORAGE)
                    if (normalClose || forceDeleteLock)
                        m_storage.commitTransaction();


                m_storage.close();
                storageClosed = true;
                if (m_useFS_STORAGE && m_blobStorage != null)
                    m_blobStorage.close();
                if (m_systemStorage != null)
                    m_systemStorage.close();
            } catch (StorageException e) {
    			e.printStackTrace();
    			logMessage(e.toString());
                String addErrorMessage = "";
                try {
                    if (!storageClosed)
                        m_storage.close();
                    if (!systemClosed && m_systemStorage != null)
                        m_systemStorage.close();

                } catch (Exception e2) {
                    addErrorMessage = " Also unable to close the underlying DS storage: " + e2.toString();
                }
    			throw new Error(e.toString() + addErrorMessage);
    		}
    		
            systemClosed = true;
            m_open = false;

            // This assumes a notification manager exists, even though other methods check it for
            // null.
            m_notificationManager.setConsumer(null);
	        m_localListener = null;

	        // Clearing m_storage marks the service closed for the early return at the top.
	        m_storage = null;
        } finally {
        	m_lock.releaseLock();
        }
    }

    private void
    closeFiles() throws DirectoryServiceException {
        try {
            if (m_useFS_STORAGE) {
                if (m_trManager != null)
                	m_trManager.closeFiles();
                if (m_blobStorage != null)
                    m_blobStorage.closeFiles();
            }
            if (m_storage != null)
                m_storage.closeFiles();
        } catch (StorageException e) {
            // Storage failures are converted to the service's exception type.
            throw convertException(e);
        }
    }


    private void
    openFiles() throws DirectoryServiceException {
        try {
            if (m_useFS_STORAGE){
                if (m_trManager != null)
                    m_trManager.openFiles();
                if (m_blobStorage != null)
                    m_blobStorage.openFiles();
            }

            if (m_storage != null)
                m_storage.openFiles();
        } catch (StorageException e) {
            throw convertException(e);
        }
    }

    IStorage
    getStorage() {
        return m_storage;
    }

    static EntityName
    validateName(String name) throws DirectoryServiceException {
        try {
            return new EntityName(name);
        } catch (ConfigException e) {
            throw new DirectoryServiceException(e.toString());
        }
    }

    private void
    validateOpen() throws DirectoryServiceException {
        // Throws the closed-specific subtype, so callers can tell a closed service apart from
        // other failures.
        if (!m_open)
            throw
                new DirectoryServiceClosedException("The Directory Service object is closed.");
    }
}
