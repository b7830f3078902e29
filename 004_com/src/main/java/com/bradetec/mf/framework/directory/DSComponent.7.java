package com.bradetec.mf.framework.directory;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.DSNotStartedException;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementDeleteNotification;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.IFolderDeleteNotification;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.IRenameNotification;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.directory.impl.ExtendedSonicFSFileSystem;
import com.bradetec.mf.framework.elementversion.IArrayElementNotificationListener;
import com.bradetec.mf.framework.util.ContainerCompatibility;
import com.bradetec.mx.config.util.SonicFSFile;
import com.bradetec.mx.util.IEmptyArray;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class DSComponent 
    extends AbstractFrameworkComponent 
    implements IGlobalFrameworkComponent,
               ILogger,
               IClassLoaderUtility,
               IValidationConstants,
               IHandlerConstants,
               IDebuggingMasks,
               IFaultTolerantDS,
               IGlobalComponentListener
{

    /**
     * A zero-length array passed to toArray so that the result has the element type.
     */
    private static final IBasicElement[] EMPTY_ELEMENT_ARRAY = new IBasicElement[0];

    public final static String MF_DIR_SEPARATOR_STRING;

    private String m_faultToleranceRole = "";

    private IDirectoryService m_ds;
    
    private SubscriptionRegistry m_registry;

    private IStateManager m_faultToleranceStateManager;

    private boolean m_isNotFaultTolerant;
    
    /**
     * Every public operation calls this first and then validateActive, so that calls fail on a
     * component that is not started before the fault-tolerance state is looked at.
     */
    private void validateStarted() throws DSNotStartedException {
        if ( m_state != 3 ) {
            throw new DSNotStartedException("The Directory Service is not started.");
        }
    }
    
    /**
     * Only fault-tolerant deployments are checked. A non-fault-tolerant one is always treated as
     * active.
     */
    private void validateActive() {
        if (!m_isNotFaultTolerant) {
            if (m_faultToleranceStateManager.getState(null) != 2) {
                throw new MFServiceNotActiveException( '[' + m_faultToleranceRole + "] Directory Service not active");
            }
        }
    }
    
    /**
     * The message is the wrapped exception's toString, and the exception itself stays attached as
     * the linked exception.
     */
    private MFRuntimeException createMFRuntimeException( Exception e ) {
        MFRuntimeException mfe = new MFRuntimeException( e.toString() );
        mfe.setLinkedException( e );
        return mfe;
    }
    
    
    /**
     *  Dispatches element change notifications to the subscribed containers. 
     */
    private class DSListener implements IArrayElementNotificationListener {
        private HashMap queuedChangeSenders = new HashMap();

        public void elementsChanged( IBasicElement[] elements ) {
            elementsChanged(elements, null);
        }

        /**
         * Directory elements are first queued to the directory's subscribers as one group. Those
         * subscribers are then passed on so the per-element pass below does not notify them a
         * second time.
         */
        public void elementsChanged( IDirElement[] elements ) {
            HashMap handledDirSubscribers = internalElementsChanged(elements);
            elementsChanged(elements, handledDirSubscribers);
        }

        /**
         * Queues the changes of a group of elements of one directory for the directory's subscribers
         * and returns the subscribers so handled.
         */
        private HashMap internalElementsChanged( IDirElement[] elements ) {
            if (elements == null || elements.length == 0) {
                return null;
            }
            final HashMap handledDirSubscribers = new HashMap();
            String parentDir = getParentName(elements[0].getIdentity().getName());
            if ( parentDir.startsWith("/mx/hierarchicalTypes/") ) {
                // A failed refresh of hierarchical types is only logged, and change notifications
                // still go out.
                try {
                    readHierarchicalTypes();
                } catch( DirectoryServiceException dirE ) {
                    m_context.logMessage("Failed to refresh hierarchical types: " + dirE.getMessage(), 1);
                }
            }
            String [] dirSubscribers = m_registry.getSubscribers(parentDir);
            // The trace flag is read when the send is queued, not when it runs.
            final boolean debugNotifications = ((m_traceMask & 0x100) > 0);
            for ( int i = 0; i < dirSubscribers.length; i++ ) {
                handledDirSubscribers.put(dirSubscribers[i], Boolean.TRUE);
                if (( m_traceMask & 1) > 0 ) {
                    logDebugMessage(256, "Queue notify \"" + dirSubscribers[i] + "\" about \"" + parentDir + "\" directory modifications.");
                }
                final String subscriber = dirSubscribers[i];
                final Runnable changeSender = new Runnable() {
                    public void run() {
                        sendChangedElements(elements, subscriber, debugNotifications);
                    }
                };
                queueChangeSender(subscriber, changeSender);
            }
            return handledDirSubscribers;
        }

        /**
         * Processing of changes for group of elements
         */
        private void elementsChanged( IBasicElement[] elements, HashMap handledDirSubscribers ) {
            if (elements == null || elements.length == 0) {
                return;
            }
            final boolean debugNotifications = ((m_traceMask & 0x100) > 0);
            // The "Change" notification goes out before any subscriber send is queued, and it
            // carries every element in the group.
            sendElementChangeNotification(elements);
            String groupParent = null;
            HashMap batchSubscribers = new HashMap();
            for ( int i = 0; i < elements.length; i++ ) {
                String elementName = elements[i].getIdentity().getName();
                String parentDir = getParentName(elementName);
                if ( parentDir.startsWith("/mx/hierarchicalTypes/") ) {
                    try {
                        readHierarchicalTypes();
                    } catch( DirectoryServiceException dirE ) {
                        m_context.logMessage("Failed to refresh hierarchical types: " + dirE.getMessage(), 1);
                    }
                }
                if (handledDirSubscribers != null) {
                    if (groupParent != null && !groupParent.equals(parentDir)) {
                        String message = "IllegalStateException: All the elements of the group must be under the same directory.";
                        m_context.logMessage(message, 1);
                        throw new IllegalStateException(message);
                    }
                    else if (groupParent == null)
                        groupParent = parentDir;
                }
                String [] elementSubscribers = m_registry.getSubscribers(elementName);
                String [] dirSubscribers = m_registry.getSubscribers(parentDir);
                // Holds the subscribers already notified about this element, so a container
                // subscribed to both the element and its directory gets the element once.
                HashMap elementSubscribersTable = new HashMap();
                for ( int i1 = 0; i1 < elementSubscribers.length; i1++ ) {
                    if (handledDirSubscribers != null && handledDirSubscribers.get(elementSubscribers[i1]) != null)
                        continue;
                    elementSubscribersTable.put(elementSubscribers[i1], elementSubscribers[i1]);
                    // Containers that support batched changes get their elements collected per
                    // subscriber and sent after the loop. Any other container gets one queued send
                    // per element.
                    if ( ContainerCompatibility.supportsV2_1_1BatchedConfigChanges(elementSubscribers[i1]) ) {
                        ArrayList notifs = (ArrayList)batchSubscribers.get(elementSubscribers[i1]);
                        if ( notifs == null ) {
                            notifs = new ArrayList();
                            batchSubscribers.put(elementSubscribers[i1], notifs);
                        }
                        notifs.add(elements[i]);
                    } else {
                        if (( m_traceMask & 1) > 0 ) {
                            logDebugMessage(256, "Queue notify " + elementSubscribers[i1] + " about "  + elements[i]);
                        }
                        final IBasicElement element = elements[i];
                        final String subscriber = elementSubscribers[i1];
                        final Runnable changeSender = new Runnable() {
                            public void run() {
                                sendChangedElement(element, subscriber, false, debugNotifications);
                            }
                        };
                        queueChangeSender(subscriber, changeSender);
                    }
                }
                if (handledDirSubscribers != null)
                    continue;
                for ( int i1 = 0; i1 < dirSubscribers.length; i1++ ) {
                    if ( elementSubscribersTable.containsKey(dirSubscribers[i1]) )
                        continue;
                    if ( ContainerCompatibility.supportsV2_1_1BatchedConfigChanges(dirSubscribers[i1]) ) {
                        ArrayList notifs = (ArrayList)batchSubscribers.get(dirSubscribers[i1]);
                        if ( notifs == null ) {
                            notifs = new ArrayList();
                            batchSubscribers.put(dirSubscribers[i1], notifs);
                        }
                        notifs.add(elements[i]);
                    } else {
                        if (( m_traceMask & 1) > 0 ) {
                            logDebugMessage(256, "Notify " + dirSubscribers[i1] + " about " + elements[i]);
                        }
                        final IBasicElement element = elements[i];
                        final String subscriber = dirSubscribers[i1];
                        final Runnable changeSender = new Runnable() {
                            public void run() {
                                sendChangedElement(element, subscriber, false, debugNotifications);
                            }
                        };
                        queueChangeSender(subscriber, changeSender);
                    }
                }

            }

            for(Iterator iterator = batchSubscribers.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry)iterator.next();
                final String subscriber = (String)entry.getKey();
                final IBasicElement updatedElements[] = (IBasicElement[])(IBasicElement [])((ArrayList)entry.getValue()).toArray(EMPTY_ELEMENT_ARRAY);
                if ((m_traceMask & 1) > 0) {
                    StringBuffer sb = (new StringBuffer("Notify ")).append(subscriber).append(" about:");
                    sb.append(IContainer.NEWLINE);
                    for(int i = 0; i < updatedElements.length; i++)
                        sb.append(IContainer.NEWLINE).append('\t').append(updatedElements[i]);

                    sb.append(IContainer.NEWLINE);
                    logDebugMessage(256, sb.toString());
                }
                // Send in batches of limited estimated size; an element flagged "DRE" stays with the one after it
                SizedArrayList updateList = new SizedArrayList();
                int i = 0;
                do {
                    if(i >= updatedElements.length)
                        break;
                    updateList.add(updatedElements[i]);
                    if(updatedElements[i] instanceof IEnvelope && ((IEnvelope)updatedElements[i]).getProperty("DRE") != null && i + 1 < updatedElements.length) {
                        i++;
                        updateList.add(updatedElements[i]);
                    }
                    i++;
                    if(i == updatedElements.length || updateList.getEstimatedContentSize() > 1048576) {
                        // The runnable keeps this list, so a new list must be started before more
                        // elements are added. When no elements remain, the loop leaves at its top
                        // check instead.
                        final SizedArrayList list = updateList;
                        Runnable changeSender = new Runnable() {

                            public void run() {
                                sendChangedElements((IBasicElement[])(IBasicElement[])list.toArray(EMPTY_ELEMENT_ARRAY), subscriber, false, debugNotifications);
                            }
                        };
                        queueChangeSender(subscriber, changeSender);
                        if(i < updatedElements.length)
                            updateList = new SizedArrayList();
                    }
                } while(true);
            }
        }

        /**
         * An unparsable name is turned into an Error. That Error is unchecked and propagates out
         * of the listener.
         */
        private String getParentName(String name) {
            EntityName eName = null;
            try {
                eName = new EntityName(name);
            }
            catch (ConfigException e) {
                throw new Error(e.toString());
            }
            String parentDir = eName.getParent();
            return parentDir;
        }

        /**
         * Every change for a subscriber goes through one SenderManager, so that subscriber's
         * changes are sent in queue order and only one task per subscriber runs at a time. A
         * manager is scheduled only when it is created; later senders are appended to its list.
         */
        private void queueChangeSender(String subscriber, Runnable changeSender) {
            synchronized (queuedChangeSenders) {
                SenderManager manager = (SenderManager)queuedChangeSenders.get(subscriber);
                if (manager == null) {
                    manager = new SenderManager();
                    manager.subscriber = subscriber;
                    queuedChangeSenders.put(subscriber, manager);
                    m_context.scheduleTask(manager, new Date());
                }
                manager.changeSenders.add(changeSender);
            }
        }

        private class SenderManager implements Runnable {
            private ArrayList changeSenders = new ArrayList();
            private String subscriber;

            /**
             * Drains the queue until it is empty. The empty check and the removal from
             * queuedChangeSenders share the lock used by queueChangeSender. A sender added after
             * that removal therefore gets a new, newly scheduled manager and is never left in a
             * list no task reads. Each sender runs outside the lock, so queueing is not blocked
             * during a send.
             */
            public void run() {
                Runnable changeSender = null;
                while(true) {
                    synchronized(queuedChangeSenders) {
                        if(changeSenders.size() == 0) {
                            queuedChangeSenders.remove(subscriber);
                            break;
                        }
                        changeSender = (Runnable)changeSenders.remove(0);
                    }
                    changeSender.run();
                }
            }
        }

        private void sendElementChangeNotification( IBasicElement[] elements ) {
            INotification notification = m_context.createNotification(
                    (short) 3,
                    INotification.SUBCATEGORY_TEXT[3],
                    "Change",
                    4);
            notification.setLogType((short) 0);
            notification.setAttribute("Elements", elements);
            m_context.sendNotification( notification );

            // A second "FSChange" notification carries the same elements translated to logical
            // names. It is sent only while the file-system interface is in use.
            if ( m_ds.isFSInterfaceInUse() ) {
                IBasicElement[] lElements = m_ds.translateElementsToLogical(elements);
                INotification fsNotification = m_context.createNotification(
                        (short) 3,
                        INotification.SUBCATEGORY_TEXT[3],
                        "FSChange",
                        4);
                fsNotification.setLogType((short) 0);
                fsNotification.setAttribute("Elements", lElements);
                m_context.sendNotification( fsNotification );
            }
        }
    }
    
    /**
     * Logical naming support
     */
    
    private void sendLogicalRenamings( ArrayList notifications, String [] interestedContainers ) {
        if (interestedContainers.length == 0) {
            return;
        }
        IDirElement notificationElement = ElementFactory.createElement(
                "/_MFSystem/dsRenaming",
                "renaming notification", 
                "2.0");

        IAttributeSet attributes = notificationElement.getAttributes();
        byte[] notificationsBytes = null;
        try {
            ByteArrayOutputStream out   = new ByteArrayOutputStream();
            ObjectOutputStream    ooput = new ObjectOutputStream(out);
            ooput.writeObject(notifications);
            notificationsBytes = out.toByteArray();
            ooput.close();
            attributes.setBytesAttribute("notifications", notificationsBytes);
        } catch (Exception e) {
            // Any serialization failure becomes an Error with no message or cause.
            throw new Error();
        }
        for (int i = 0; i < interestedContainers.length; i++) {
            sendChangedElement(notificationElement, interestedContainers[i], false, ((m_traceMask & 0x100) > 0)); 
        }
    }
    
    /**
     * Delete notifications drop logical paths, and renames move them. Other notification types
     * change nothing here. Rename notifications are added to renameNotifications, which the caller
     * supplies and which serves as a second result. The HashSet ensures each affected container
     * appears once even when several renames touch it.
     */
    private HashSet updateLogicalRegistry(ArrayList notifications,  ArrayList renameNotifications) {
        HashSet interestedContainers = new HashSet();
        for ( int i = 0; i < notifications.size(); i++ ) {
            INamingNotification notification = (INamingNotification)notifications.get(i);
            if (notification instanceof IFolderDeleteNotification || notification instanceof IElementDeleteNotification) {
                m_registry.deleteLogicalPath(notification.getName());
            } else if (notification instanceof IRenameNotification) {
                interestedContainers.addAll(m_registry.renameLogicalPath(((IRenameNotification)notification).getName(), ((IRenameNotification)notification).getNewName()));
                renameNotifications.add(notification);
            }
        }
        return interestedContainers;
    }
    
    private class DSNamingListener implements INamingListener {
        
        public void onNotification(INamingNotification notification) {
            ArrayList notifications = new ArrayList();
            notifications.add(notification);
            onNotifications(notifications);
        }
        
        /**
         * The registry is updated before anything is sent. Only renames are pushed to containers,
         * but the "Naming" notification carries the full list, deletes included.
         */
        public void onNotifications(ArrayList notifications) {
            ArrayList renameNotifications = new ArrayList();
            HashSet interestedContainers = updateLogicalRegistry(notifications, renameNotifications);
            sendLogicalRenamings(renameNotifications, 
                    (String[])interestedContainers.toArray(IEmptyArray.EMPTY_STRING_ARRAY));
            INotification fsNotification = m_context.createNotification(
                    (short) 3,
                    INotification.SUBCATEGORY_TEXT[3],
                    "Naming",
                    4);
            fsNotification.setLogType((short) 0);
            fsNotification.setAttribute("Elements", notifications);
            m_context.sendNotification( fsNotification );
        }
    }

    public void defineFolderMetaAttributes( String [] attributeNames ) throws MFException {
        validateStarted();
        validateActive();
        // Meta-attribute definitions are guarded by permissions on the root folder.
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
        m_ds.defineFolderMetaAttributes(attributeNames);
    }

    public String [] getDefinedFolderMetaAttributes() throws MFException {
        validateStarted();
        validateActive();
        String [] attributes = m_ds.getDefinedFolderMetaAttributes();
        configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
        return attributes;
    }
        
    public void defineElementMetaAttributes( String [] attributeNames ) throws MFException {
        validateStarted();
        validateActive();
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
        m_ds.defineElementMetaAttributes(attributeNames);
    }

    public String [] getDefinedElementMetaAttributes() throws MFException {
        validateStarted();
        validateActive();
        String [] attributes = m_ds.getDefinedElementMetaAttributes();
        configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
        return attributes;
    }

    public void rename( String oldPath, String newPath ) throws MFException {
        validateStarted();
        validateActive();
        SharedPermissionChecks checks = new SharedPermissionChecks(getContext(), m_ds);
        checks.renameCheck(oldPath, newPath);
        m_ds.rename(oldPath, newPath);
    }
        
    public void renameFolder( String oldFolderPath, String newFolderPath ) throws MFException {
        validateStarted();
        validateActive();
        SharedPermissionChecks checks = new SharedPermissionChecks(getContext(), m_ds);
        checks.renameCheck(oldFolderPath, newFolderPath);
        m_ds.renameFolder(oldFolderPath, newFolderPath);
    }

    public void renameFile( String oldFilePath, String newFilePath ) throws MFException {
        validateStarted();
        validateActive();
        SharedPermissionChecks checks = new SharedPermissionChecks(getContext(), m_ds);
        checks.renameCheck(oldFilePath, newFilePath);
        m_ds.renameFile(oldFilePath, newFilePath);
    }

    public void createFolder( String folderPath ) throws MFException {
        validateStarted();
        validateActive();
        SharedPermissionChecks checks = new SharedPermissionChecks(getContext(), m_ds);
        checks.createFolderCheck(folderPath, false);
        m_ds.createFolder(folderPath);
    }

    public void createFolder( String folderPath, Boolean ifNotExists ) throws MFException {
        validateStarted();
        validateActive();
        SharedPermissionChecks checks = new SharedPermissionChecks(getContext(), m_ds);
        checks.createFolderCheck(folderPath, ifNotExists);
        // ifNotExists is unboxed here, so it must not be null.
        m_ds.createFolder(folderPath, ifNotExists.booleanValue());
    }

    public void copyFiles( String frompath, String topath ) throws MFException {
        validateStarted();
        validateActive();
        // Any failure while resolving paths or checking permissions, including a refused
        // permission, is rethrown as an MFException that keeps only the text.
        try {
            ExtendedSonicFSFileSystem extendedFS = new ExtendedSonicFSFileSystem(m_ds, null, null);
            String canonicalFrom = extendedFS.getCanonical(frompath);
            String canonicalTo = extendedFS.getCanonical(topath);
            // The root has no parent, so no parent check is possible for it.
            String canonicalToParent = canonicalTo.equals("/") ? null : extendedFS.getParent(canonicalTo);
            SonicFSFile fromFile = extendedFS.getFileDetails(canonicalFrom);
            SonicFSFile toFile = extendedFS.getFileDetails(canonicalTo);
            SonicFSFile toParentFile = null;
            if (canonicalToParent != null) {
                toParentFile = extendedFS.getFileDetails(canonicalToParent);
            }
            // Read permission is needed on every entry under the source. Directory paths get a
            // trailing separator so that folder permission rules apply to them.
            if (fromFile != null) {
                SonicFSFile [] files = extendedFS.deepListDetails(canonicalFrom);
                for (int i = 0; i < files.length; i++) {
                    SonicFSFile file = files[i];
                    String checkPath = file.getFullName();
                    if (file.isDirectory() && !checkPath.endsWith(MF_DIR_SEPARATOR_STRING)) {
                        checkPath += MF_DIR_SEPARATOR_STRING;
                    }
                    configurePermissionReadCheck(checkPath, null, true);
                }
            }
            // Overwriting a file needs delete on that file and write on its parent folder. Copying
            // into an existing folder needs write on the folder. A new target needs write on its
            // parent, and when that parent does not exist no write check is made.
            if (toFile != null) {
                if (toFile.isFile()) {
                    configurePermissionDeleteCheck(canonicalTo, null, true);
                    configurePermissionWriteCheck(canonicalToParent, null, true);
                }
                else {
                    String checkPath = canonicalTo;
                    if (!checkPath.endsWith(MF_DIR_SEPARATOR_STRING)) {
                        checkPath += MF_DIR_SEPARATOR_STRING;
                    }
                    configurePermissionWriteCheck(checkPath, null, true);
                }
            }
            else {
                if (toParentFile != null) {
                    String checkPath = canonicalToParent;
                    if (!checkPath.endsWith(MF_DIR_SEPARATOR_STRING)) {
                        checkPath += MF_DIR_SEPARATOR_STRING;
                    }
                    configurePermissionWriteCheck(checkPath, null, true);
                }
            }
        }
        catch (Exception e) {
            throw new MFException(e.toString());
        }
        try {
            // The copy is given the paths as passed, not their canonical forms.
            m_ds.copyFiles(frompath, topath);
        }
        catch (DirectoryServiceException e) {
            throw new MFException(e.toString());
        }
    }
        
    public void deleteFolder( String folderPath ) throws MFException {
        validateStarted();
        validateActive();
        SharedPermissionChecks checks = new SharedPermissionChecks(getContext(), m_ds);
        checks.deleteFolderCheck(folderPath);
        m_ds.deleteFolder(folderPath);
    }

    public HashMap [] listFolders( String folderPath ) throws MFException {
        validateStarted();
        validateActive();
        HashMap [] folders = m_ds.listFolders(folderPath);
        String checkFolderName = folderPath;
        // The trailing separator makes the check apply to the folder rather than to an element of
        // the same name.
        if (!checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
            checkFolderName = checkFolderName + MF_DIR_SEPARATOR_STRING;
        }
        configurePermissionReadCheck(checkFolderName, null, true);
        return folders;
    }

}
