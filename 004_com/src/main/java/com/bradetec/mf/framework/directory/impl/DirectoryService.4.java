package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.impl.CannotAdjustToSuperModificationException;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.EnvelopeElement;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.common.view.impl.DeltaView;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;
import com.bradetec.mf.common.view.impl.View;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.SizedArrayList;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.StorageException;
import com.bradetec.mf.framework.elementversion.IArrayElementNotificationListener;
import com.bradetec.mf.framework.elementversion.INotificationConsumer;
import com.bradetec.mf.framework.elementversion.NotificationConsumer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DirectoryService implements IDirectoryService, IPersistSubscribers,
        IDirectoryCacheService, IDebuggingMasks, ILogger {

    private static EntityName VIEW_ELEMENT_ENTITY_NAME;
    private IStorage m_storage;
    private IDCache m_idCache;
    private NotificationManager m_notificationManager = null;
    private long m_backupVersion = 0L;
    private DSHandlers m_dsHandlers;
    private int m_traceMask;
    private boolean m_noContainer;
    private LogicalNameSpace m_logicalNameSpace;
    TransactionManager m_trManager = null;
    ReadWriteLock m_lock;

    private class BeforeAfterPair {
        IDirElement m_before;
        IDirElement m_after;

        BeforeAfterPair(IDirElement before, IDirElement after) {
            m_before = before;
            m_after = after;
        }
    }


    private void setSubclassedElement(DeltaElement delta, Element oldElement, IDeltaView view, boolean notify)
    throws DirectoryServiceException, VersionOutofSyncException {

        if (delta.isDeleted()) {
            throw new Error("deleteElement should be used for deleting elements.");
        }

        String superName = oldElement.getSuperElementName();
        Element superElement = (Element) getElementAsIs(superName, true);
        IElementIdentity deltaIdentity = delta.getIdentity();
        IElementIdentity oldIdentity = oldElement.getIdentity();
        if (superElement == null) {
            throw new DirectoryServiceException("The super element \"" + superName
                    + "\" of \"" + deltaIdentity.getName() + "\" is missing.");
        }

        byte[] deltaBytes = superElement.getSubclassedDelta(deltaIdentity.getName());
        if (deltaBytes == null) {
            throw new DirectoryServiceException("The super element \"" + superName
                    + "\" of \"" + deltaIdentity.getName()
                    + "' does not contain the sub-classing information.");
        }

        // realize the element
        DeltaElement subclassingDelta = DeltaElement.fromBytes(deltaBytes);

        // The caller's delta must carry the version of the stored element; otherwise the update is
        // rejected as out of sync before anything is written.
        if (deltaIdentity.getVersion() != oldIdentity.getVersion()) {
            throwVersionException(deltaIdentity.getName(), deltaIdentity.getName() + " was modified by another application.");
        }

        Element realizedOld = (Element) realizeSubClassedElement(superElement, oldIdentity, false);
        // make a copy of the delta.
        if (m_noContainer && delta != null) {
            delta = (DeltaElement) delta.createClone();
        }
        // The sub-classing delta kept inside the super element absorbs the change, and the super
        // element, not the subclassed element, is what is persisted here.
        subclassingDelta.adjustToSubclassedModification(delta);
        superElement.addSubclassedElement(deltaIdentity.getName(), subclassingDelta.toBytes());

        boolean transactOK = false;
        BeforeAfterPair pair = null;
        try {
            m_trManager.join();
            storeInternal(validateName(superName), superElement);
            // Calling doneUpdate on the stored subclassed element gives it a new version, so
            // caches see the change even though its own data did not change.
            setElementAsIs(oldElement.doneUpdate(), null, false);
            if (view != null) {
                pair = prepareToSet(((DeltaView) view).getElement(), null);
                storeInternal(VIEW_ELEMENT_ENTITY_NAME, pair.m_after);
            }

            transactOK = true;
        }
        catch (ReadOnlyException e) {
            throw new Error(e.toString());
        }
        finally {
            // Notification runs in finally, so it is sent even when storing threw, before the
            // transaction is left with the outcome.
            if (notify) {
                notifyMods(new ModificationItem(delta, realizedOld), createViewMod(view, pair));
            }
            m_trManager.leave(transactOK);
        }

    }


    /**
     * Writes the super element back to the backend storage after making necessary updates to all
     * its subclassed elements.
     *
     * @param superDelta
     * @param originalSuperElement
     * @param view
     * @return A hashmap including all the modifications.
     * @throws DirectoryServiceException
     * @throws VersionOutofSyncException
     */
    private HashMap setSuperElement(DeltaElement superDelta, Element originalSuperElement, IDeltaView view)
    throws DirectoryServiceException, VersionOutofSyncException {
        // The clone is passed because prepareToSet may consume the delta, while superDelta itself
        // is still needed later for the super element's notification.
        BeforeAfterPair pair = prepareToSet(superDelta.createClone(), originalSuperElement);
        Element newSuperElement = (Element) pair.m_after;

        // adjust all the sub-classed element's delta
        String subList[] = originalSuperElement.getSubclassedList();
        HashMap allNotifications = new HashMap();
        for (int i = 0; i < subList.length; i++) {
            String subclassedName = subList[i];
            Element subclassed = (Element) getElementAsIs(subclassedName, true);
            if (subclassed == null) {
                throw new DirectoryServiceException("Subclassed element \"" + subclassedName + "\" is missing.");
            }

            try {
                DeltaElement delta = superDelta;

                // Each subclassed element gets its own copy of the delta when there is no
                // container, because adjusting it can change it.
                if (m_noContainer && superDelta != null) {
                    delta = (DeltaElement) superDelta.createClone();
                }

                ModificationItem modItem = updateSubClassed(originalSuperElement, newSuperElement, delta, subclassed);

                // Subclassed elements whose realized form did not change are left out of the
                // notification map.
                if (!modItem.m_delta.emptyDelta()) {
                    allNotifications.put(subclassedName, modItem);
                }
            }
            catch (CannotAdjustToSuperModificationException e) {
                // If any subclassed element's overrides conflict with the super change, the whole
                // operation fails with a version exception before the super element is stored.
                String problematicAttribute = e.getFailingAttribute();
                throwVersionException(originalSuperElement.getIdentity().getName(),
                        "Cannot modify super element \"" + originalSuperElement.getIdentity().getName()
                        + "\" " + "because of the \"" + problematicAttribute + "\" attribute of subclassed element \""
                        + subclassedName + "\". Please unSubclass \"" + subclassedName + "\" first.");

            }
        }

        // finally, write the new super element to file, together with the possible new delta.
        EntityName superName = validateName(newSuperElement.getIdentity().getName());
        // The new super element is stored only after every subclassed delta has been adjusted, so
        // it carries the updated sub-classing data added in updateSubClassed.
        storeInternal(superName, newSuperElement);

        // add this modification to the list
        allNotifications.put(originalSuperElement.getIdentity().getName(),
                new ModificationItem(superDelta, (Element) pair.m_before));

        if (view != null) {
            BeforeAfterPair viewPair = prepareToSet(((DeltaView) view).getElement(), null);
            storeInternal(VIEW_ELEMENT_ENTITY_NAME, viewPair.m_after);

            allNotifications.put(VIEW_ELEMENT_ENTITY_NAME.getName(),
                    new ModificationItem((DeltaElement) ((DeltaView) view).getElement(), (Element) viewPair.m_before));
        }

        return allNotifications;
    }


    /**
     * adjust a subclassed element's delta and write the updates to the storage.
     *
     * @param originalSuperElement
     * @param newSuperElement
     * @param superDelta
     * @param subclassed
     * @return The property is set with delta element and the relatively realzied element.
     * @throws DirectoryServiceException
     * @throws VersionOutofSyncException
     * @throws CannotAdjustToSuperModificationException
     */
    private ModificationItem updateSubClassed(Element originalSuperElement, Element newSuperElement, DeltaElement superDelta,
            Element subclassed)
    throws CannotAdjustToSuperModificationException, DirectoryServiceException, VersionOutofSyncException {

        IElementIdentity subclassedID = subclassed.getIdentity();
        String subClassedName = subclassedID.getName();

        // Both the old and new realized forms are built so their difference is exactly what a
        // subscriber of the subclassed element sees.
        DeltaElement oldSubclassingDelta = DeltaElement.fromBytes(originalSuperElement.getSubclassedDelta(subClassedName));
        Element oldRealized = doRealizeSub(originalSuperElement, null, oldSubclassingDelta, subClassedName, subclassedID);

        DeltaElement newSubclassedDelta = (DeltaElement) oldSubclassingDelta.createClone();
        newSubclassedDelta.adjustToSuperclassModification(superDelta);
        Element newRealized = doRealizeSub(newSuperElement, null, newSubclassedDelta, subClassedName, subclassed.getIdentity());
        newSuperElement.addSubclassedElement(subClassedName, newSubclassedDelta.toBytes());

        DeltaElement notificationDelta = oldRealized.createDelta(newRealized);
        // only if there are changes to be notified.
        if (!notificationDelta.emptyDelta()) {
            try {
                // modify the subclassed element and set its version to a new one.
                setElementAsIs(subclassed.doneUpdate(), null, false);
            }
            catch (ReadOnlyException e) {
                throw new Error(e.toString());
            }
        }

        return new ModificationItem(notificationDelta, oldRealized);
    }


    /**
     * For internal use only.
     */
    private void setElementAsIs(IBasicElement element, IDeltaView view, boolean notifyMods)
    throws DirectoryServiceException, VersionOutofSyncException {
        validateOpen();

        logDebugMessage(1056, "setElementAsIs " + element + " view " + view + "notify " + notifyMods);

        try {
            // The write lock covers the whole store-and-notify sequence; it is released in finally
            // even when setElementInternal throws.
            m_lock.writeLock();
            setElementInternal(element, null, view, notifyMods);
        }
        finally {
            m_lock.releaseLock();
        }
    }


    /**
     * @param element
     * @param oldElement original element with no dirty data.
     * @param view
     * @param notifyMods
     * @throws DirectoryServiceException
     * @throws VersionOutofSyncException
     */
    private void setElementInternal(IBasicElement element, IDirElement oldElement, IDeltaView view, boolean notifyMods)
    throws DirectoryServiceException, VersionOutofSyncException {
        IDirElement viewElement = null;
        BeforeAfterPair viewPair = null;

        // The view element is prepared before the main element so that a failure in either happens
        // before the transaction is joined.
        if (view != null) {
            viewPair = prepareToSet(((DeltaView) view).getElement(), null);
            viewElement = viewPair.m_after;
        }

        BeforeAfterPair pair = prepareToSet(element, oldElement);
        IDirElement newElement = pair.m_after;

        boolean transactOK = false;
        try {
            m_trManager.join();
            storeInternal(validateName(element.getIdentity().getName()), newElement);
            if (viewElement != null) {
                storeInternal(VIEW_ELEMENT_ENTITY_NAME, viewElement);
            }

            transactOK = true;
        }
        finally {
            if (notifyMods) {
                ModificationItem modItem = null;

                // A full element is notified as a whole replacement; a delta is notified together
                // with its prior state.
                if (element instanceof IDirElement) {
                    modItem = new ModificationItem((Element) newElement);
                }
                else {
                    modItem = new ModificationItem((DeltaElement) element, (Element) pair.m_before);
                }

                notifyMods(modItem, createViewMod(view, viewPair));
            }
            m_trManager.leave(transactOK);
        }

    }


    /**
     * For internal use only.
     *
     * @throws DirectoryServiceException
     */
    public IDirElement[] getUpdatedList(IElementIdentity[] identities, HashMap deletedConfs, long callerBackupVersion)
    throws DirectoryServiceException {
        logDebugMessage(1152, "getUpdatedList " + identities.length + " identities");
        try {
            m_lock.readLock();

            // A caller version of 0 never counts as a mismatch; any other value that differs from
            // this service's backup version forces every requested element to be resent as
            // replaced.
            boolean backupVersionMismatch = callerBackupVersion != 0 && callerBackupVersion != m_backupVersion;
            if (backupVersionMismatch) {
                logDebugMessage(1152, "caller backup version: " +
                        callerBackupVersion + " DS backup version: " + m_backupVersion);
            }

            SizedArrayList resultList = new SizedArrayList();
            return buildUpdateList(resultList, backupVersionMismatch, identities, deletedConfs);
        } finally {
            m_lock.releaseLock();
        }
    }


    /**
     * Flags a truncated result by setting "RNF" on the first entry, wrapping it in an envelope
     * first if needed; the list must hold at least one element.
     */
    private void markListUnfinished(SizedArrayList resultList) {
        Object o = (Element) resultList.get(0);
        if (!(o instanceof IEnvelope)) {
            o = new EnvelopeElement((IElement) o);
            resultList.set(0, o);
        }
        ((IEnvelope) o).setProperty("RNF", "true");
    }


    /**
     * For internal user only.
     */
    public IDirElement[] getNewElements(String dirName, IElementIdentity[] identities) throws DirectoryServiceException {
        logDebugMessage(1152, "getNewElements from " + dirName
                + " - " + identities.length + " identities ");

        try {
            m_lock.readLock();
            SizedArrayList resultList = new SizedArrayList();
            IDirElement[] elements = buildNewList(resultList,
                    1048576,
                    identities, new String[]{dirName});

            if (elements == null) {
                elements = new IDirElement[0];
            }
            return elements;
        } finally {
            m_lock.releaseLock();
        }
    }


    public IDirElement[] getElementIfUpdated(long callerBackupVersion, String elementName, IElementIdentity id)
    throws DirectoryServiceException {
        // A missing identity or a backup version mismatch always returns the full element without
        // checking the cache.
        if (id == null || callerBackupVersion != 0 && callerBackupVersion != m_backupVersion) {
            return new IDirElement[] { getElement(elementName, false) };
        }

        EntityName elementNameE = validateName(elementName);
        IIdentity cacheObj = null;
        try {
            cacheObj = (IIdentity) m_idCache.get(elementNameE);
        }
        catch (DirectoryDoesNotExistException e) {
            // fall through: cacheObj will be null
        }

        // A missing entry or a directory yields a one-slot array holding null, a matching version
        // yields null, and otherwise a one-element array with the current element is returned.
        if (cacheObj == null || !(cacheObj instanceof IElementIdentity)) {
            // the element does not exist or it is an empty directory
            return new IDirElement[1];
        }
        else {
            IElementIdentity cacheID = (IElementIdentity) cacheObj;
            if (cacheID.equalVersion(id)) {
                // cache up to date
                return null;
            }
            else {
                return new IDirElement[] { getElement(elementName, false) };
            }
        }
    }


    public IDirElement[][] getCacheElements(long callerBackupVersion, IElementIdentity[] identities,
            HashMap deletedConfigurations, String[] dirNames) throws DirectoryServiceException {
        logDebugMessage(1152, "getCacheElements "
                + identities.length + " identities, "
                + (deletedConfigurations == null ? "<null>" : Integer.toString(deletedConfigurations.size())) + " deletedConfigurations, "
                + (dirNames == null ? "<null>" : Integer.toString(dirNames.length)) + " dirNames");

        // [0]: updated elements, [1]: new elements of the listed directories
        IDirElement elements[][] = new IDirElement[2][];

        try {
            m_lock.readLock();

            boolean backupVersionMismatch = callerBackupVersion != 0 && callerBackupVersion != m_backupVersion;
            if (backupVersionMismatch) {
                logDebugMessage(1152, "caller backup version: " +
                        callerBackupVersion + " DS backup version: " + m_backupVersion);
            }

            validateOpen();

            SizedArrayList resultList = null;
            int estimatedContentSize = 0;

            if (deletedConfigurations != null) {
                // The first list is for the result of by-name requested.
                resultList = new SizedArrayList();
                elements[0] = buildUpdateList(resultList, backupVersionMismatch, identities, deletedConfigurations);
                estimatedContentSize = resultList.getEstimatedContentSize();

                // if the incremental list is too long, then don't try for new "name-only" list
                if (estimatedContentSize >= 1048576) {
                    elements[1] = new IDirElement[0];
                    return elements;
                }
            }

            if (dirNames != null) {
                resultList = new SizedArrayList();

                // replace the identities of deleted and replaced elements with the new ones
                int elementsLength = elements[0] != null ? elements[0].length : 0;
                for (int i = 0; i < elementsLength; i++) {
                    // A "DRE" entry is always followed by its replacement, so ++i steps onto that
                    // replacement and the loop skips it; the caller's identity for the old entity
                    // is swapped for the new one so buildNewList does not report the replacement
                    // again as a new element.
                    if (elements[0][i] instanceof IEnvelope &&
                            ((IEnvelope) elements[0][i]).getProperty("DRE") != null) {
                        IElementIdentity oldID = ((IEnvelope) elements[0][i]).getEnvelopedElement().getIdentity();
                        IElementIdentity newID = ((IEnvelope) elements[0][++i]).getEnvelopedElement().getIdentity();

                        for (int j = 0; j < identities.length; j++) {
                            if (identities[j].equalEntity(oldID)) {
                                identities[j] = newID;
                                break;
                            }
                        }
                    }
                }

                // the new list gets the content size left over by the updated list
                elements[1] = buildNewList(resultList, 1048576 - estimatedContentSize,
                        identities, dirNames);
            }
        } finally {
            m_lock.releaseLock();
        }

        return elements;
    }


    /**
     * @param resultList
     * @param availableElementsContentSize
     * @param identities Identities of existing cache.
     * @param dirNames Directories to be listed.
     * @return
     * @throws DirectoryServiceException
     */
    private IDirElement[] buildNewList(SizedArrayList resultList, int availableElementsContentSize,
            IElementIdentity[] identities, String[] dirNames) throws DirectoryServiceException {

        try {
        for (int i = 0; i < dirNames.length; i++) {

            // workaround for empty aggregated dir
            IElementIdentity elementIds[] = null;
            // A missing directory is treated as empty rather than failing the whole request.
            try {
                elementIds = listElements(dirNames[i]);
            }
            catch (DirectoryDoesNotExistException e) {
                elementIds = new IElementIdentity[0];
            }
            HashMap oldIds = new HashMap();
            EntityName dName = new EntityName(dirNames[i]);
            // Cached identities are matched to this directory by parent name, so only children of
            // dirNames[i] are compared.
            for (int j = 0; j < identities.length; j++) {
                EntityName eName = new EntityName(identities[j].getName());
                if (dName.isParent(eName)) {
                    oldIds.put(eName.getName(), identities[j]);
                }
            }

            // check new list against old list and create an ArrayList with new elements.
            // Use the name to compare first.
            ArrayList newIds = new ArrayList();

            for (int j = 0; j < elementIds.length; j++) {
                IElementIdentity oldId = (IElementIdentity) oldIds.get(elementIds[j].getName());
                // An element is new when its name is unknown to the caller or the name now refers
                // to a different entity.
                if (oldId == null || !oldId.equalEntity(elementIds[j])) {
                    newIds.add(elementIds[j]);
                }
            }

            for (int j = 0; j < newIds.size(); j++) {
                // The size is checked before each addition, so at most one element past the budget
                // is added before truncating; the break only ends the current directory, and the
                // remaining directories are still processed.
                if (resultList.getEstimatedContentSize() > availableElementsContentSize) {
                    markListUnfinished(resultList);
                    break;
                }
                IElementIdentity id = (IElementIdentity) newIds.get(j);
                resultList.add(getElement(id.getName(), false));
            }
        }

        // convert the arraylist to array
        int resultSize = resultList.size();
        // An empty result is returned as null; getNewElements turns that into an empty array.
        if (resultSize == 0) {
            return null;
        }

        IDirElement result[] = new IDirElement[resultSize];
        resultList.toArray(result);

        if ((m_traceMask & 1) > 0) {
            for (int i = 0; i<result.length; i++) {
                logDebugMessage(1152, result[i].toString());
            }
        }
        return result;
        }
        catch (ConfigException e) {
            throw new DirectoryServiceException(e.toString());
        }
    }


    private IDirElement[] buildUpdateList(SizedArrayList resultList, boolean backupVersionMismatch,
            IElementIdentity[] identities, HashMap deletedConfs) throws DirectoryServiceException {
        validateOpen();

        // Updated entries are collected only while the estimated size stays under 1048576;
        // identities left after that are not examined, and the list is flagged unfinished further
        // down.
        for (int i = 0; i < identities.length && resultList.getEstimatedContentSize() < 1048576; i++) {
            EntityName elementName = validateName(identities[i].getName());
            IIdentity cacheObj = null;
            try {
                cacheObj = (IIdentity) m_idCache.get(elementName);
            }
            catch (DirectoryDoesNotExistException e) {
                // fall through: obj will be null
            }

            if (cacheObj == null) {
                // the element no longer exists: report it as deleted
                resultList.add(Element.createDeletedElement(identities[i]));
            }
            else if (!(cacheObj instanceof IElementIdentity)) {
                throw new Error(elementName.getName() + " is not an element.");
            }
            else {
                IElementIdentity cacheID = (IElementIdentity) cacheObj;

                if (cacheID.equalVersion(identities[i]) && !backupVersionMismatch) {
                    continue;
                }

                // need to update
                boolean wasDeleted = false;
                // When the identity names another entity, or the caller's backup version differs,
                // the cached copy cannot be patched: a deleted marker tagged "DRE" is emitted
                // first and the current element follows it tagged "R", so the pair always occupies
                // two consecutive slots.
                if (!cacheID.equalEntity(identities[i]) || backupVersionMismatch) {
                    wasDeleted = true;
                    IEnvelope envelope = new EnvelopeElement(Element.createDeletedElement(identities[i]));
                    envelope.setProperty("DRE", "true");
                    resultList.add(envelope);
                }

                Object element = getElement(elementName.getName(), false);
                if (wasDeleted) {
                    element = new EnvelopeElement((IElement) element);
                    ((IEnvelope) element).setProperty("R", "true");
                }
                resultList.add(element);
            }
        }

        // append all elements which exist in local list (use name only)
        Iterator iterator = deletedConfs.keySet().iterator();
        while (iterator.hasNext() && resultList.getEstimatedContentSize() <= 1048576) {
            IDirElement newElement = getElement((String) iterator.next(), false);
            if (newElement != null) {
                resultList.add(newElement);
            }
        }

        // check if the list is too long and insert RNF in that case
        if (resultList.getEstimatedContentSize() > 1048576) {
            markListUnfinished(resultList);
        }

        // convert the arraylist to array
        int resultSize = resultList.size();
        // On a backup version mismatch, one extra slot is reserved at the end for the
        // "/_MFVirtual/ds_version_info" element.
        if (backupVersionMismatch) {
            ++resultSize; // add one element, the virtual element for DS version info.
        }

        IDirElement result[] = new IDirElement[resultSize];
        for (int i = 0; i < resultList.size(); i++) {
            result[i] = (IDirElement) resultList.get(i);
        }

        if (backupVersionMismatch) {
            result[resultSize - 1] = getElement("/_MFVirtual/ds_version_info", false);
        }

        if ((m_traceMask & 1) > 0) {
            for (int i = 0; i < result.length; i++) {
                logDebugMessage(1152, result[i].toString());
            }
        }

        return result;
    }


    public HashMap getUpdatedLogicalNames(HashMap names) {
        logDebugMessage(1152, "getUpdatedLogicalNames: " + names.size() + " names");
        try {
            m_lock.readLock();

            HashMap correctionMap = new HashMap();
            Iterator iterator = names.keySet().iterator();
            while (iterator.hasNext()) {
                String storageName = (String) iterator.next();
                String logicalName = null;
                try {
                    logicalName = m_logicalNameSpace.logicalFromStorage(storageName);
                } catch (Exception e) {
                    // may throw if mapping is not found - ok, since just checking
                }

                // Names are compared case-insensitively; an unmapped storage name is reported with
                // a null logical name.
                if (logicalName == null ||
                        !((String)names.get(storageName)).toLowerCase().equals(logicalName.toLowerCase())) {
                    // the logical name is unknown or differs from the caller's: report it
                    correctionMap.put(storageName, logicalName);
                }
            }
            return correctionMap;
        }
        finally {
            m_lock.releaseLock();
        }
    }


    public void unsubscribeNaming() {
        m_logicalNameSpace.unsubscribe();
    }


    public void subscribeNaming(INamingListener listener) {
        m_logicalNameSpace.subscribe(listener);
        m_dsHandlers.subscribe(listener);
    }


    public INotificationConsumer subscribeAll(IArrayElementNotificationListener listener) {
        NotificationConsumer consumer = new NotificationConsumer(listener);
        m_notificationManager.setConsumer(consumer);
        return consumer;
    }



    public IView getView() throws DirectoryServiceException {
        logDebugMessage(1024, "getView");
        try {
            m_lock.readLock();
            return new View(getElement("/_MFSchema/view", true));
        } finally {
            m_lock.releaseLock();
        }
    }


    public IView storeViewInternal(IView view) throws DirectoryServiceException {
        logDebugMessage(1056, "setView");
        try {
            // Writes directly to storage without taking the lock or checking the version.
            storeInternal(VIEW_ELEMENT_ENTITY_NAME, ((View) view).getConfigElement(), true);
            return new View((IDirElement) m_storage.getElement(VIEW_ELEMENT_ENTITY_NAME));
        }
        catch (StorageException e) {
            throw new DirectoryServiceException(e.toString());
        }
    }


    public IView setView(IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException {
        logDebugMessage(1056, "setView");
        try {
            m_lock.writeLock();
            setElement(((DeltaView) view).getElement(), null);
            return getView();
        } finally {
            m_lock.releaseLock();
        }

    }

}
