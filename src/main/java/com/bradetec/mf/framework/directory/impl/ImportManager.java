package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.EnvelopeElement;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.framework.directory.storage.PackedDirUtil;
import com.bradetec.mx.util.IEmptyArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
This class works as a modification manager. 
It is a one-step modification manager (although during its only step it goes through some phases)
*/
final class ImportManager implements IModificationManager {
    private static final short INITIALIZATION_PHASE = 1;
    private static final short CREATE_SUPERS_PHASE = 2;  
    private static final short CREATE_SUBS_PHASE = 3;
    private DirectoryService m_ds;
    private short m_phase = INITIALIZATION_PHASE;

    // This map holds the element ID of the existing element. 
    // This is necessary because if the element exists and it is being
    // replaced, the ID of the new element may be different than the ID of the old
    // element, because import does not look at ID, but only element names.
    // It is needed for notify and validation.
    private HashMap m_oldIds;

    // Sub elements that are imported. Keys are strings
    // (full names of the elements), values are Boolean, telling
    // if this element is being replaced or not.
    private HashMap m_importedSubs;

    // super elements that are imported. Keys are strings (full names
    // of the elements), values are Boolean, telling if this element
    // is being replaced or not.
    private HashMap m_importedSupers;

    // Regular (non-packed, non sub or super) elements that are be imported.
    private HashMap m_importedRegulars;
    
    // Raw elements that are packed and imported, including elements with empty delta.
    private HashGroups m_importedPacked;

    /**
    * Modification list: element identities vs. a Boolean (whether the element already existed)
    */
    private HashMap m_modificationList;

    // Table of deletions. The outer map's keys are the names of the packed
    // directories to clean up. Each outer map's value is an inner map. The inner map's values are 
    // deletion list keyed by full name.
    private HashMap m_deletionTable;

    /** Elements that are scheduled for deletion and are not imported.
     */
    private Element[] m_extraDeletionsList;

    private boolean m_noReplace;
    
    /** Flag indicating that one or more of the modifications affect the logical name space */
    private boolean m_logicalNameSpaceModified;
    

    ImportManager(DirectoryService ds) throws DirectoryServiceException {
        this(ds, IEmptyArray.EMPTY_STRING_ARRAY, false);
    }
    ImportManager(DirectoryService ds, 
                    String[] deletionDirectories, boolean noReplace) throws DirectoryServiceException {
        m_ds = ds;
        m_noReplace = noReplace;
        createDeletionTable(deletionDirectories);
        reset();
    }
    
    /* ------------------------------- Importing Functions ---------------------------------*/

    void importedElement(Element element) throws DirectoryServiceException, VersionOutofSyncException {
        // The same element stream is fed once per phase. The first pass only records names and
        // existence, the second creates supers and regular elements, and the third creates subs.
        // Any other phase value is a programming error and raises Error.
        switch (m_phase) {
            case INITIALIZATION_PHASE:
                // The back reference element is not stored like other elements. It only configures
                // the back reference types, and it is ignored in the later passes.
                if (element.getIdentity().getName().equals(BackReferenceMgr.getBackRefElementPath())) {
                    m_ds.m_backRefMgr.setBackReferencesTypes(element);
                }
                else {
                    imported(element);
                }
                break;
            case CREATE_SUPERS_PHASE: {
                if (element.getIdentity().getName().equals(BackReferenceMgr.getBackRefElementPath())) {
                    return;
                }                
                // Subs are held back until the next phase because createSub reads their super
                // element from the directory, so the super has to be created first.
                String superElementName = element.getSuperElementName();
                if (superElementName == null) {
                    // If this element is an abstract element, it must be handled during this phase.
                    // If this element is a sub-class, its creation will be delayed.
                    // element has no super element name, thus it is either regular element
                    // or abstract.
                    String[] list = element.getSubclassedList();
                    if (list.length > 0) {
                        createSuper(element);
                    }
                    else {
                        createRegular(element);
                    }
                    // Back references are registered only after the element is actually set. An
                    // element under a packed directory is not set here, because createRegular
                    // returns early for it.
                    m_ds.m_backRefMgr.elementCreated(element);
                }
            }
            break;
            case CREATE_SUBS_PHASE: {
                if (element.getIdentity().getName().equals(BackReferenceMgr.getBackRefElementPath())) {
                    return;
                }                
                String superElementName = element.getSuperElementName();
                // Elements without a super element were already created in CREATE_SUPERS_PHASE, so
                // here only subs are handled. This keeps each element created exactly once.
                if (superElementName != null) {
                    // If this element is an abstract element, it is already
                    // handled in the previous phase.
                    // If this element is a sub-class, its creation will be
                    // handled now.
                    createSub(element);
                    m_ds.m_backRefMgr.elementCreated(element);
                }
            }
            break;
            default:
                throw new Error();
        }        
    }    

    /**
    Handles the importing of a sub element.
    */
    private void createSub(Element element) throws DirectoryServiceException, VersionOutofSyncException {
        String elementName = element.getIdentity().getName();
        // exists was recorded by imported() during the first pass. It is true when an element of
        // this name was already in storage, and it drives the delete and replace handling in
        // validate and doNotify.
        Boolean exists = (Boolean) m_importedSubs.get(elementName);
        // This method may only be called on a sub class.
        m_modificationList.put(element.getIdentity(), exists);
        
        // Compute the sub element as a delta from its super element.
        Element superElement = (Element) m_ds.getElement(element.getSuperElementName(), true);
        // Super attributes are cleaned from the stored super before the delta is computed, so they
        // do not show up as differences in the sub's delta.
        superElement.cleanupSuperAttributes(true, true);
        DeltaElement calculatedDelta = superElement.createDelta(element);
        // The delta carries a clone of the super's identity, because subclassElement derives the
        // new sub from the super. The sub's own name is passed separately.
        calculatedDelta.setIdentity(((ElementIdentity) superElement.getIdentity()).createClone());
        m_ds.subclassElement(calculatedDelta, elementName, null);
    }   

    /**
    Handles and imported super element.
    */
    private void createSuper(Element element) throws DirectoryServiceException, VersionOutofSyncException {
        String elementName = element.getIdentity().getName();
        Boolean exists = (Boolean) m_importedSupers.get(elementName);
        m_modificationList.put(element.getIdentity(), exists);
        // Work on a writable copy of the imported element.
        element = (Element) element.createWritableClone();
        element.cleanupSuperAttributes(true, false);
        m_ds.setElement(element, null);
    }

    /**
    Handles a single non-packed element.
    */
    private void createRegular(Element element) throws DirectoryServiceException, VersionOutofSyncException {
        String elementName = element.getIdentity().getName();
        EntityName eName = getEntity(elementName);
        // Packed elements are not written one by one. createAllPackedElements writes them per
        // parent directory, so here only the modification list entry is recorded.
        if (PackedDirUtil.underPackedDir(eName)) {
            ElementPair pair = (ElementPair) m_importedPacked.get(elementName);
            
            // These packed elements will be handled together with other sibilings that
            // are packed. However, some information should still be saved here.
            // There is no need to check the existence of the packed elements here, no
            // matter what the existence flag in the element says.
            if (pair != null && (!pair.m_canceled)) {
                m_modificationList.put(
                    pair.m_afterImage.getIdentity(), 
                    pair.m_beforeImage == null ? Boolean.FALSE : Boolean.TRUE);
            }
            return;
        }

        Boolean exists = (Boolean) m_importedRegulars.get(elementName);
        m_modificationList.put(element.getIdentity(), exists);
        
        // Blob envelope elements carry a large file state system attribute.
        // Mark such elements so that they are treated as blobs in validation.
        try {
            // Any failure while reading or marking the system attributes is rethrown as a
            // DirectoryServiceException, with the cause linked.
            IAttributeSet topSet = element.getAttributes();
            if (topSet != null) {
                IAttributeSet systemAttrs = (IAttributeSet)topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
                if (systemAttrs != null) {
                    Integer blobState = (Integer) systemAttrs.getAttribute("LARGE_FILE_STATE");
                    if (blobState != null) {
                        // Mark this element. It is a Blob. It must be treated as a blob in validation.
                        Blob.markBlobState(element, Boolean.TRUE, "BLOB_ENVELOPE_ELEMENT_IMPORT");
                    }
                }
            }
        }
        catch (Exception configE) {
            DirectoryServiceException dirE = new DirectoryServiceException(
                "Unable to set system attributes during import " + configE.toString());
            dirE.setLinkedException(configE);
            throw dirE;
        }
        // This method may be called to replace an existing (non-packed) element.
        m_ds.setElement(element, null);
    }

    /**
     * This is called after the phases have run, once all packed after images are final. It returns
     * the new identities keyed by element name, so callers can map names to the IDs actually
     * assigned.
     */
    HashMap createAllPackedElements() throws DirectoryServiceException {
        // This method is called after all the packed (raw) elements are imported.
        // Packed elements with empty delta (as compared to their before images) are canceled
        // and will not be created.
        HashMap groups = m_importedPacked.getGroups();
        Iterator iterator = groups.keySet().iterator();

        // This map holds the IDs of the newly created packed elements, keyed by name.
        HashMap newIdList = new HashMap();
        
        // Do block creation for packed elements of certain parent dir.
        
        while (iterator.hasNext()) {
            
            String parentDir = (String) iterator.next();
            ArrayList group = (ArrayList) groups.get(parentDir);
            ArrayList newList = new ArrayList();
            
            // Collect the after images of the current group.
            for (int i = 0; i < group.size(); i++) {
                ElementPair pair = (ElementPair) m_importedPacked.get(group.get(i));
                
                // Siblings recorded only as before images have a null after image and are not
                // rewritten. Canceled pairs are also skipped because they equal storage.
                if (pair.m_afterImage != null && !pair.m_canceled) {
                    newList.add(pair.m_afterImage);
                }
            }
            
            IDirElement[] newElements = new IDirElement[newList.size()];
            newList.toArray(newElements);
            
            // All surviving elements of one parent directory are written in a single setElements
            // call. A group can be empty when every member was canceled or not imported.
            m_ds.setElements(newElements);
            
            // Record the IDs of the newly created elements.
            for (int i = 0; i < newElements.length; i++) {
                IElementIdentity elementID = newElements[i].getIdentity();
                newIdList.put(elementID.getName(), elementID);
            }    
        }    
        
        return newIdList;
    }

    private void importedPacked(String name, Element element) throws DirectoryServiceException {
        // Version information is reset because import matches elements by name only. The version
        // of the imported element does not describe the stored one.
        DirectoryService.initializeElementVersion((ElementIdentity) element.getIdentity());
        ElementPair pair = (ElementPair) m_importedPacked.get(name);
        if (pair == null) {
            // Record the existing elements returned for this name, pairing the
            // one with the same name with the newly imported element.
            
            IDirElement[] elements = m_ds.getElements(name, false);
            boolean wasPlaced = false;
            for (int i = 0; i < elements.length; i++) {
                pair = null;
                String elementName = elements[i].getIdentity().getName();
                // A stored element with the imported name becomes the before image of that import.
                // A replaced packed element therefore keeps its old identity for validation and
                // notification.
                if (name.equals(elementName)) {
                    pair = new ElementPair(elements[i], element);
                    wasPlaced = true;
                }
                else if (m_importedPacked.get(elementName) == null) {
                    // Not recording this modification.
                    pair = new ElementPair(elements[i], null);
                }
                if (pair != null) {
                    m_importedPacked.put(elementName, pair);
                }
            }
            // No stored element has this name, so the import is a pure creation with a null before
            // image.
            if (!wasPlaced) {
                m_importedPacked.put(name, new ElementPair(null, element));
            }
        }
        else {
            // A name already recorded, either as an earlier import or as a stored sibling, just
            // gets its after image replaced. If the same name is imported twice, the last import
            // wins.
            pair.m_afterImage = element;
        }
    }
    
    /**
     * Queries a flag indicating if one or more of the modifications affect the 
     * logical name space
     * @return boolean true - the logical name space has been modified, 
     * false - the logical name space has not been modified
     */
    boolean wasLogicalNameSpaceModified()
    {
        return m_logicalNameSpaceModified;
    }

    private void imported(Element element) throws DirectoryServiceException {
        String name = element.getIdentity().getName();
        
        EntityName eName = null;
        try {
            // getEntity reports bad names as IllegalArgumentException, and that is rethrown as the
            // checked exception used on the import path.
            eName = getEntity(name);
        }
        catch (IllegalArgumentException e) {
            throw new DirectoryServiceException(e.getMessage());
        }

        // Packed elements are tracked only in m_importedPacked. They never enter the sub, super or
        // regular maps, so the per-name deletion loops in deleteOldElements do not touch them.
        if (PackedDirUtil.underPackedDir(eName)) {
            importedPacked(name, element);
            return;
        }
        
        // The logical name space check does not apply to packed elements
        String canonicalName = eName.getName();

        // Only these two schema elements are taken as changes to the logical name space.
        if (    canonicalName.equals("/_MFSchema/view")   ||
                canonicalName.equals("/_MFSchema/storage_hints"))
        {
            m_logicalNameSpaceModified = true;
        }
        
        
        boolean exists = false;
        try {
            // A lookup failure is treated as "does not exist", so the element is imported as new
            // and no old ID is recorded.
            IDirElement oldElement = m_ds.getElement(name, false);
            if (oldElement != null) {
                exists = true;
                // The stored ID is kept because the imported element's ID may differ. validate and
                // doNotify build the deletion of the old element from this ID.
                m_oldIds.put(name, oldElement.getIdentity());
            }
        }
        catch (DirectoryServiceException e) {}
        
        // A name goes into exactly one of the three maps. Having a super element takes precedence
        // over having subclasses.
        boolean isSub = element.getSuperElementName() != null;
        boolean isSuper = element.getSubclassedList().length > 0;
        if (isSub) {
            m_importedSubs.put(name, new Boolean(exists));
        }
        else if (isSuper) {
            m_importedSupers.put(name, new Boolean(exists)); 
        }
        else {
            try {
                m_importedRegulars.put(name, new Boolean(exists));
            }
            catch (IllegalArgumentException e) {
                throw new DirectoryServiceException(e.getMessage());
            }
        }
    }


    
    /* ---------------------Modification Manager Functions ---------------------------*/

    void nextPhase() throws DirectoryServiceException, VersionOutofSyncException {
        // Only two transitions exist: from initialization to supers, and from supers to subs.
        // Calling this in CREATE_SUBS_PHASE raises Error.
        switch (m_phase) {
            case INITIALIZATION_PHASE:
                // Make sure that when a super class that already exists is imported,
                // all its existing subs are imported as well.
                validateSubsImported();
                
                // Packed elements whose imported version does not differ from
                // the existing one are canceled and not re-imported.
                cancelRedundantImportOfPackedElements();
                // Deletions run after validateSubsImported and cancellation. That way a rejected
                // import deletes nothing, and canceled packed elements are kept.
                deleteOldElements();
                m_phase = CREATE_SUPERS_PHASE;
                break;
            case CREATE_SUPERS_PHASE:
                // Super and regular elements have been created; the sub elements
                // are created during the next phase.
                m_phase = CREATE_SUBS_PHASE;
                break;
            default:
                throw new Error();
        }
    } 

    /**
    Loops through all the imported packed elements, see which packed
    elements has empty deltas, and mark these elements as canceled.
    */
    private void cancelRedundantImportOfPackedElements() {
        Iterator iterator = m_importedPacked.values().iterator();
        while (iterator.hasNext()) {
            ElementPair pair = (ElementPair) iterator.next();
            // Only a pair with both images can be redundant. A pure creation or a sibling that was
            // not imported is never canceled.
            if (pair != null && pair.m_afterImage != null && pair.m_beforeImage != null) {
                Element e1 = (Element) pair.m_afterImage;
                Element e2 = (Element) pair.m_beforeImage;
                DeltaElement calculatedDelta = e1.createDelta(e2);
                // For example, importing a packed element with the same attributes as the stored
                // one gives an empty delta. It is then not rewritten, not validated and not
                // notified.
                if (calculatedDelta.emptyDelta()) {
                    pair.m_canceled = true;
                }
            }
        }
    }   
    
    
    /**
    Validate that all sub classed elements of an imported super class that
    already exists are imported.
    */
    private void validateSubsImported() throws DirectoryServiceException {
        Iterator iterator = m_importedSupers.keySet().iterator();
        while (iterator.hasNext()) {
            String superName = (String) iterator.next();
            // Only supers that already exist are checked. A new super cannot have stored subs that
            // would be orphaned when it is replaced.
            if (((Boolean) m_importedSupers.get(superName)).booleanValue() == true) {
                // A super class is imported. Let's make sure that all its sub
                // elements are imported as well.
                Element oldSuperElement = (Element) m_ds.getElement(superName, false);
                String[] subList = oldSuperElement.getSubclassedList();
                for (int i = 0; i < subList.length; i++) {
                    // Replacing an existing super deletes it, so every stored sub must be in this
                    // import. Otherwise the whole import fails before anything is deleted.
                    if (m_importedSubs.get(subList[i]) == null) {
                        // There is a sub element that exists, but not imported.
                        // error.
                        throw new DirectoryServiceException(
                            "A sub-classed element of '" + superName + "' - '" + subList[i] 
                            + "' is not imported. If a super element is imported " +
                            "then all the sub-classed elements that already exist in storage " +
                            "must be imported as well, or deleted or unSubclassed.");
                    }
                }
            }
        }
    }

    // Create an element deletion table, by reading the packed directory names first.
    private void createDeletionTable(String[] deletionList) throws DirectoryServiceException {
        m_deletionTable = new HashMap();
        for (int i = 0; i < deletionList.length; i++) {
            EntityName dirName = null;
            try {
                dirName = getEntity(deletionList[i]);
            }
            catch (IllegalArgumentException e) {
                throw    new DirectoryServiceException(deletionList[i] + " is an illegal directory name.");
            }
            // Only packed directories can be cleaned up this way. Any other name, or an unparsable
            // one, fails construction.
            if (!PackedDirUtil.isPackedDir(dirName)) {
                throw new DirectoryServiceException(deletionList[i] + " is not a packed directory.");
            }
            HashMap dirList = new HashMap();
            // The key is the directory string exactly as given. deleteOldElements looks it up with
            // EntityName.getParent(), so the two spellings must match for cleanup to apply.
            m_deletionTable.put(deletionList[i], dirList);
            IIdentity[] list = m_ds.listElements(deletionList[i]);
            for (int j = 0; j < list.length; j++) {
               // This starts by listing every element in the directory. Entries that get imported
               // are removed later, and the rest are deleted.
               dirList.put(list[j].getName(), list[j]); 
            }
        }
    }

    // Called only once after all imports.
    private void deleteOldElements() throws DirectoryServiceException {

        // Handle packed elements first
        
        HashMap groups = m_importedPacked.getGroups();
        Iterator iterator = groups.keySet().iterator();
        while (iterator.hasNext()) {
            
            String parentDir = (String) iterator.next();
            
            HashMap deletionGroup = (HashMap) m_deletionTable.get(parentDir);
            if (deletionGroup == null) {
                continue; // No deletion for current group.
            }
            
            ArrayList group = (ArrayList) groups.get(parentDir);

            for (int i = 0; i < group.size(); i++) {
                String elementName = (String) group.get(i);
                ElementPair pair = (ElementPair) m_importedPacked.get(elementName);
                // A pure creation has no stored element, and none was listed, so there is nothing
                // to take out of the deletion group.
                if (pair.m_beforeImage == null) {
                    continue; // The element does not exist. No need to delete it.
                }
                // A stored sibling that was not imported stays in the deletion group and is
                // deleted. Imported and canceled elements are removed from the group, because they
                // are rewritten or kept.
                if (!pair.m_canceled && pair.m_afterImage == null) {
                    // Not imported.
                    // Will be deleted by the code to follow.
                    continue; 
                }
                // This is a plain HashMap from the deletion table, not HashGroups, whose remove
                // throws.
                deletionGroup.remove(elementName);
            }
        }
        
        // What remains in the deletion list will be deleted
        Iterator dirIterator = m_deletionTable.values().iterator();
        while (dirIterator.hasNext()) {
            
            HashMap dirList = (HashMap) dirIterator.next();
            
            iterator = dirList.keySet().iterator();
            ArrayList group = new ArrayList();   
            while (iterator.hasNext()) {
                group.add(iterator.next());
            }
            String[] elementNames = new String[group.size()];
            group.toArray(elementNames);
            // The remaining elements are deleted per directory. An empty name array is passed when
            // every listed element was imported.
            m_ds.importDeleteElements(elementNames); 
        }

        // Prepare the deleted element list.
        m_extraDeletionsList = deletionListFromTable();

        // Delete regular elements        
        iterator = m_importedRegulars.keySet().iterator();
        // Existing non-packed elements are deleted first and then recreated in the later phases.
        // This is how replacement works for them.
        while (iterator.hasNext()) {
            String elementName = (String) iterator.next();
            if (((Boolean) m_importedRegulars.get(elementName)).booleanValue() == true) {
                // Element exists. Delete it.
                m_ds.m_backRefMgr.elementDeleted(elementName);
                m_ds.importDeleteElement(elementName, null);
            }
        }

        // Delete sub elements        
        iterator = m_importedSubs.keySet().iterator();
        // Subs are deleted before supers, so no super is deleted while a stored sub still refers
        // to it.
        while (iterator.hasNext()) {
            String elementName = (String) iterator.next();
            if (((Boolean) m_importedSubs.get(elementName)).booleanValue() == true) {
                // Element exists. Delete it.
                m_ds.m_backRefMgr.elementDeleted(elementName);
                m_ds.importDeleteElement(elementName, null);
            }
        }        
        // Delete super elements
        iterator = m_importedSupers.keySet().iterator();
        while (iterator.hasNext()) {
            String elementName = (String) iterator.next();
            if (((Boolean) m_importedSupers.get(elementName)).booleanValue() == true) {
                // Element exists. Delete it.
                m_ds.m_backRefMgr.elementDeleted(elementName);
                m_ds.importDeleteElement(elementName, null);
            }
        }
    }

    /**
    Generate a deletion list out of the deletion table. 
    */
    private Element[] deletionListFromTable() {
        ArrayList deletedElementsList = new ArrayList();
        Iterator dirIterator = m_deletionTable.values().iterator();
        while (dirIterator.hasNext()) {
            HashMap dirList = (HashMap) dirIterator.next();
            Iterator iterator = dirList.values().iterator();
            while (iterator.hasNext()) {
                // The values are the identities listed from the deletion directories.
                deletedElementsList.add(iterator.next());
            }
        }
        Element[] result = new Element[deletedElementsList.size()];
        for (int i = 0; i < deletedElementsList.size(); i++) {
            result[i] = (Element) Element.createDeletedElement((IElementIdentity) deletedElementsList.get(i));
        }
        
        return result;
    }
    
    
    /**
     * No work is needed on delete; the deletions happen in deleteOldElements.
     */
    public void onDelete() throws DirectoryServiceException {}


    /**
     * Each replaced element gives two items: a deletion that carries the old ID, and the new
     * element. Pure creations give only the new element.
     */
    public void validate() throws DirectoryServiceException {
        // Build list of modification items.
        ArrayList list = new ArrayList();
        Iterator iterator = m_modificationList.keySet().iterator();
        
        while (iterator.hasNext()) {
            IElementIdentity elementID = (IElementIdentity) iterator.next();
            String elementName = elementID.getName();
            boolean exists = ((Boolean) m_modificationList.get(elementID)).booleanValue();
            
            // If we are not supposed to replace elements, then
            // if an element exists, then we must throw an exception.
            if (m_noReplace && exists) {
                throw new DirectoryServiceException(elementName + " already exists.");
            }
            
            ElementPair pair = (ElementPair) m_importedPacked.get(elementName);
            IDirElement element = null;
            
            if (pair == null) {
                // Non-packed elements are already stored by now, so they are read back. Packed
                // ones are taken from their after image.
                element = m_ds.getElement(elementName, false);
            }
            else {
                if (pair.m_canceled) {
                    continue; // unchanged, nothing to validate.
                }
                element = pair.m_afterImage;
            }
            
            //Note: Two types of modification items are being generated here. The deleting type of modification
            // item holds the old element(s) that is to be replaced by a new element. 
            // The other type of modification item holds the new element, whether it is replacing an old element or a non-existent one.
            if (exists) {
                IElementIdentity oldID = null;
                if (pair == null) {
                    // Non-packed old IDs come from m_oldIds. Packed old IDs come from the before
                    // image, since import may have assigned a different ID.
                    oldID = (IElementIdentity) m_oldIds.get(elementID.getName());
                }
                else {
                    oldID = pair.m_beforeImage.getIdentity();
                }
                // This is important ID must be set correctly!!
                list.add(new ModificationItem((Element) Element.createDeletedElement(oldID), true));
            }
            
            if (pair == null) {
                list.add(new ModificationItem(m_ds, (ElementIdentity) element.getIdentity()));
            }
            else {
                list.add(new ModificationItem((Element) element));
            }
            
        }
        
        // Pick up deletions that do not get replaced
        for ( int i = 0; i < m_extraDeletionsList.length; i++ )
        {
            list.add( new ModificationItem( m_extraDeletionsList[ i ], true ));
        }
        
        // This runs once for the whole import, covering the replacements and the extra directory
        // deletions.
        m_ds.runValidationTriggers(list, true);
    }

    
    /**
     * Nothing is audited for an import.
     */
    public void audit() throws DirectoryServiceException {}

    public void doNotify() throws DirectoryServiceException {
        // If nobody consumes notifications, nothing is built or sent.
        if (!m_ds.hasConsumer()) {
            return;
        }
        Iterator iterator = m_modificationList.keySet().iterator();
        GroupNotification groupNotification = new GroupNotification();
        
        while (iterator.hasNext()) {
            IElementIdentity elementID = (IElementIdentity) iterator.next();
            String elementName = elementID.getName();
            boolean exists = ((Boolean) m_modificationList.get(elementID)).booleanValue();
            ElementPair pair = (ElementPair) m_importedPacked.get(elementName);
            String parentName = null;
            Object element = null;
            
            if (pair == null) {
                element = m_ds.getElement(elementName, false);
            }
            else {
                if (pair.m_canceled) {
                    continue; // unchanged, nothing to notify.
                }
                element = pair.m_afterImage;
                // Only packed elements carry a parent name. Other elements are sent individually
                // by GroupNotification.
                parentName = pair.m_parent;
            }
            
            if (exists) {
                IElementIdentity oldID = null;
                if (pair == null) {
                    oldID = (IElementIdentity) m_oldIds.get(elementID.getName());
                }
                else {
                    oldID = pair.m_beforeImage.getIdentity();
                }
                // This is important ID must be set correctly!!
                IEnvelope envelope = new EnvelopeElement(
                    Element.createDeletedElement(oldID));
                // The deletion of the old element is marked with the "DRE" property. The new
                // element is wrapped with "R". Together they tell consumers this is a replacement
                // and not an independent delete and create.
                envelope.setProperty("DRE", "true");
                groupNotification.addNotification((Element) envelope, parentName, true);
                // Mark the new element as replacing an existing one.
                element = new EnvelopeElement((IElement) element);
                ((IEnvelope) element).setProperty("R", "true");
            }
            
            groupNotification.addNotification((Element) element, parentName, false);
        }

        for (int i = 0; i < m_extraDeletionsList.length; i++) {
            Element element = m_extraDeletionsList[i];
            // Find the parent directory name (this will be necessary
            // for proper notification grouping).
            EntityName eName = getEntity(element.getIdentity().getName());
            String parentName = eName.getParent();            
            groupNotification.addNotification(element, parentName, true);
        }
        
        groupNotification.doNotify();        
    }

    /**
     * This clears only the per-import maps. The deletion table, the no-replace flag and the phase
     * are kept.
     */
    public void reset() {
        m_oldIds = new HashMap();
        m_importedSubs = new HashMap();
        m_importedSupers = new HashMap();
        m_importedRegulars = new HashMap();
        m_importedPacked = new HashGroups();
        m_modificationList = new HashMap();
        m_logicalNameSpaceModified = false;
    }

    /**
    * This extension of HashMap groups map entries by their keys. The
    * grouping factor is the parent name of an entity
    * which name is the corresponding key.
    * To get the grouped entries one have to extract the groups result 
    * by calling getGroups(). The returned map will be keyed by parent name - 
    * each value is an array list containing all the group members 
    * (keys of the original map). Since the elements must be handled in groups, 
    * this function prepares to extract the names of the elements based on their 
    * dir names.
    */
    private class HashGroups extends HashMap {
        
        /**
        * This map is keyed by parent name. Values are ArrayList.
        */
        private HashMap m_groups;
        
        
        HashGroups() {
            super();
            m_groups = new HashMap();
        }
        
        
        /**
        * Puts an element into the map. Parses the name of
        * the element from <code>key</code>.
        * 
        */
        public Object put(Object key, Object value) {
            // A key that cannot be parsed throws IllegalArgumentException out of put.
            EntityName eName = getEntity((String) key);
            final String parentName = eName.getParent();
            ArrayList group = (ArrayList) m_groups.get(parentName);
            if (group == null) {
                group = new ArrayList();
                m_groups.put(parentName, group);
            }
            // Every put appends the key to its group. The group is a list of names, so a key that
            // is put again appears more than once.
            group.add(key);
            ((ElementPair) value).m_parent = parentName;
            return super.put(key, value);
        }
        
        
        /**
        * Returns a map keyed by parent name. Values are ArrayList.
        */
        HashMap getGroups() {
            return m_groups;
        }
        
        
        /**
        * Removal is not supported.
        */
        public Object remove(Object key) {
            // Entries are never removed, so the name lists in m_groups stay consistent with the
            // map.
            throw new IllegalStateException("Not Supported");
        }
        
        public Object get(Object key) {
            return super.get(key);
        }
        
        /**
        * Cancels the scheduled update on the element.
        */
        public void cancel(Object key) {
            // This only flags the pair. The entry stays in the map and its group.
            ElementPair pair = (ElementPair) super.get(key);
            if (pair == null) {
                return;
            }
            pair.m_canceled = true;
        }
    }
    
    /**
    * This map holds a pair of elements - before and after an operation.
    * By default, there is a delete and create.
    */
    private class ElementPair extends HashMap {
        
        IDirElement m_beforeImage;
        IDirElement m_afterImage;
        boolean m_canceled;
        String m_parent;
        
        ElementPair(IDirElement beforeImage, IDirElement afterImage) {
            m_beforeImage = beforeImage;
            m_afterImage = afterImage;
            m_canceled = false;
            m_parent = null;
        }
    }
 
   private static EntityName getEntity(String name) {
        EntityName entity = null;
        try {
            entity = new EntityName(name);
        }
        catch (Exception e) {
            // Any parse failure becomes IllegalArgumentException with the name. Callers on checked
            // paths turn this into DirectoryServiceException.
            throw new IllegalArgumentException(name + " is illegal.");
        }
        return entity;
    }
   /**
    * Sends notifications in groups keyed by parent directory name.
    */
    private class GroupNotification {
        
        HashMap m_groups;
        
        GroupNotification() {
            m_groups = new HashMap();
        }

        void addNotification(Element element, String parentName, boolean deleted) {
            // Elements without a parent group are notified individually.
            if (parentName == null) {
                if (deleted) {
                    m_ds.notifyMods(element, true);
                }
                else {
                    m_ds.notifyMods(element);
                }
                return;
            }
            ArrayList group = (ArrayList) m_groups.get(parentName);
            if (group == null) {
                group = new ArrayList();
                m_groups.put(parentName, group);
            }
            group.add(new Notification(element, deleted));
        }
        
        void doNotify() {
            
            Iterator iterator = m_groups.values().iterator();
            while (iterator.hasNext()) {
                ArrayList currentGroup = (ArrayList) iterator.next();
                // Must translate it into modification list
                ArrayList modList = new ArrayList();
                boolean hasDelete = false;
                
                for (int i = 0; i < currentGroup.size(); i++) {
                    Notification notification = (Notification) currentGroup.get(i);
                    // Elements are made read-only before being handed to consumers.
                    notification.m_element.setReadOnly(true);
                    ModificationItem modItem = null;
                    
                    if (notification.m_deleted) {
                        hasDelete = true;
                        modItem = new ModificationItem(notification.m_element, true);
                    }
                    else {
                        modItem = new ModificationItem(notification.m_element);
                    }
                    modList.add(modItem);
                }
                
                // One group notification is sent per parent directory. hasDelete tells whether any
                // item in that batch is a deletion.
                m_ds.groupNotifyMods(modList, hasDelete);
            }
        }
        
        private class Notification {
            Element m_element;
            boolean m_deleted;
            
            Notification(Element element, boolean deleted) {
                m_element = element;
                m_deleted = deleted;
            }
        }
    }
}
