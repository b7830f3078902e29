/*
 * Keeps back-reference records for a directory service. For each element whose type is in a
 * tracked-type list, every Reference attribute it holds is recorded under a record named after the
 * referenced element, below /_MFSystem/back_refs. The tracked-type list is a schema element that
 * setBackReferenceTypes rebuilds and caches in m_backRefTypeListElement, and tracksReferences
 * reads that cache. Changes arrive through updateBackReferences(IValidationElementChange[]) or
 * elementCreated/elementModified/elementDeleted. getReferenceChanges and findReferences compute
 * which references were added or removed, then addBackReference or deleteBackReference updates
 * each target's record. The constructor builds the list first, so the cache is set before any
 * tracking call runs.
 */
package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.VersionMisMatchException;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.framework.directory.storage.PackedDirUtil;
import com.bradetec.mx.util.IEmptyArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class BackReferenceMgr
{
	public static final String BACK_REF_TYPE_LIST_ELEMENT = "back_ref_type_list";

	public static final String BACK_REF_DIR = "back_refs";
	/**
	 * Directory service used both for the type-list element and, through getStorage(), for reading
	 * and writing back-reference records.
	 */
	protected DirectoryService m_ds;
	/**
	 * Assigned only after the rebuilt list element has been saved; getBackReferenceTypes and
	 * tracksReferences read it without a null check.
	 */
	protected IDirElement m_backRefTypeListElement;  // used to cache the backRefTypeListElement value
	
	
	private static final String BACK_REF_TYPE_LIST_ELEMENT_PATH = "/_MFSchema/back_ref_type_list";
	/**
	 * Prefix joined directly to an element name with no separator added, so an element name of
	 * /cfg/x gives the record path /_MFSystem/back_refs/cfg/x.
	 */
	private static final String BACK_REF_DIR_PATH = "/_MFSystem/back_refs";
	
	/**
	 * Passes an empty array with delete false, so any stored types are carried over and the list
	 * element is re-saved and cached.
	 */
	public BackReferenceMgr(DirectoryService directoryService) throws DirectoryServiceException{
		m_ds = directoryService;
		setBackReferenceTypes(IEmptyArray.EMPTY_STRING_ARRAY, false);
	}
	
	/**
	 * Merges the given names into the stored list, because delete is false and the old names are
	 * kept.
	 */
	public void setBackReferenceTypes(String[] backrefTypeNames) throws DirectoryServiceException{
		setBackReferenceTypes(backrefTypeNames, false);
	}
	
	/**
	 * Replaces the list: only the attribute names of the given element become tracked types, and
	 * their values are ignored.
	 */
	public void setBackReferencesTypes(Element backReferencesElement) throws DirectoryServiceException{
		IAttributeSet backrefTypeListAttrs = backReferencesElement.getAttributes();
		Set backrefTypesSet = backrefTypeListAttrs.getAttributes().keySet();
		String[] backrefTypes = new String[backrefTypesSet.size()];
		backrefTypesSet.toArray(backrefTypes);
		setBackReferenceTypes(backrefTypes, true);
	}
	
	static String getBackRefElementPath(){
		return BACK_REF_TYPE_LIST_ELEMENT_PATH;
	}
	
	/**
	 * Rebuilds the type-list element from scratch: the stored one is deleted and a new
	 * "backRefTypeList" element is filled and saved. Each type is stored as an attribute whose
	 * name and value are both the type, so a name given twice or already present collapses to one
	 * entry.
	 */
	private void setBackReferenceTypes(String[] backrefTypes, boolean delete) throws DirectoryServiceException {
	
		try{
		
			IDirElement backRefTypeListElement = m_ds.getElement(BACK_REF_TYPE_LIST_ELEMENT_PATH, false);
		
			HashMap oldAttrs = null;
		
			if (backRefTypeListElement != null){	
		
				// Old type names are read before the delete, since they are needed to refill the
				// new element.
				oldAttrs = backRefTypeListElement.getAttributes().getAttributes();
			
				m_ds.deleteElement(BACK_REF_TYPE_LIST_ELEMENT_PATH, null);
			}
		
			IDirElement newBackRefTypeListElement = ElementFactory.createElement(
				BACK_REF_TYPE_LIST_ELEMENT_PATH, 
				"backRefTypeList",
				"100");
		
			IAttributeSet backRefTypes = newBackRefTypeListElement.getAttributes();
		
			// Old names survive only in merge mode; in replace mode (delete true) the new element
			// holds just the given names.
			if (oldAttrs != null && !delete){
				Iterator iter = oldAttrs.keySet().iterator();
				while (iter.hasNext()){
					String type = (String)iter.next();
					backRefTypes.setStringAttribute(type, type);
				}
			 }
		
			// Element-packing types are rejected. If one matches, the exception is thrown after
			// the old element has been deleted but before the new one is saved or cached.
			for (int i=0; i<backrefTypes.length; i++){
				String[] typesNotSupported = PackedDirUtil.ELEMENT_PACKING_TYPES;
 		    
				for (int j = 0; j< typesNotSupported.length; j++){
					if (backrefTypes[i].equals(typesNotSupported[j])){
						throw new DirectoryServiceException("The " + backrefTypes[i] + " type cannot be defined for back reference support.");
					}
				}
			
				backRefTypes.setStringAttribute(backrefTypes[i], backrefTypes[i]);
			}
		
       		// The cache is updated only after the save succeeds, so a failed save leaves the
       		// previous cached list in place.
       		m_ds.setElement(newBackRefTypeListElement.doneUpdate(), null);
       		m_backRefTypeListElement = newBackRefTypeListElement;
      
        }catch(ConfigException e){
	    	// ConfigException is rethrown as an unchecked Error carrying only its text, not as a
	    	// DirectoryServiceException.
	    	throw new Error(e.toString());
    }
	}
	
	/**
	 * Reads the cached list, not storage; the order follows the HashMap key set and is not
	 * defined.
	 */
	public String[] getBackReferenceTypes() throws DirectoryServiceException{
		IAttributeSet backrefTypeListAttrs = m_backRefTypeListElement.getAttributes();
		Set backrefTypesSet = backrefTypeListAttrs.getAttributes().keySet();
		String[] backrefTypes = new String[backrefTypesSet.size()];
		backrefTypesSet.toArray(backrefTypes);
		return backrefTypes;
	}
	
	/**
	 * Saves an empty list, after which tracksReferences returns false for every type; stored
	 * back-reference records are left in place, and deleteBackRefDir removes them.
	 */
	public void resetBackReferences() throws DirectoryServiceException{
		setBackReferenceTypes(IEmptyArray.EMPTY_STRING_ARRAY, true);
	}
	
	void deleteBackRefDir() throws DirectoryServiceException{
		deleteDirectory(BACK_REF_DIR_PATH);
	}
	
	/**
	 * Rebuilds back references by treating every element as newly created. Because a record's
	 * attribute key is the source AttributeName text, running the scan again overwrites entries
	 * rather than duplicating them. Only top-level directories whose name starts with "_MFSystem"
	 * are skipped.
	 */
	void scanDSandPopulateBackRefTree() throws DirectoryServiceException {
	
	// get list of elements in root directory.
	
		IDirElement[] elements = m_ds.getAllElements("/", false);
	
	// update back reference lists for elements in root directory
	
		for (int i=0; i<elements.length; i++)
			elementCreated(elements[i]);

	// get list of sub directories, skipping the system directory
	
		IDirIdentity[] dids = m_ds.listDirectories("/");
	
		for (int i=0; i<dids.length; i++){
			if (!dids[i].getName().startsWith("_MFSystem")){
				scanDSandPopulateBackRefTree(dids[i].getName());
			}
		}
	}
	
	/**
	 * Recursive step for one directory: its elements first, then each subdirectory, with no
	 * system-directory skip below the top level.
	 */
	void scanDSandPopulateBackRefTree(String dirPath) throws DirectoryServiceException {
		
		// get list of elements in dirPath.
		
		IDirElement[] elements = m_ds.getAllElements(dirPath, false);
		
		// update back reference lists for elements in dirPath
		
			for (int i=0; i<elements.length; i++)
				elementCreated(elements[i]);

		// get list of sub directories for dirPath
		
		IDirIdentity[] dids = m_ds.listDirectories(dirPath);
		
			for (int i=0; i<dids.length; i++){
				scanDSandPopulateBackRefTree(dids[i].getName());
			}
	}
	
	/**
	 * doNotCreate is true, so a lookup for an element with no record returns an empty array
	 * instead of creating and saving an empty record.
	 */
	public AttributeName[] getReferences(String elementName) throws DirectoryServiceException{
		try{
			
			IDirElement backRefElement = getBackRefElement(elementName, true);
		
			if (backRefElement == null){
				return new AttributeName[0];
			}
		
			Collection referenceSetValues = backRefElement.getAttributes().getAttributes().values();
		
			AttributeName[] referencesToReturn = new AttributeName[referenceSetValues.size()];
		
			Iterator iter = referenceSetValues.iterator();
			for (int i = 0; iter.hasNext(); i++){
				// Each attribute value is a serialized AttributeName of a source attribute; any
				// stream or class failure aborts the whole call through the wrapping catch below.
				byte[] sourceName = (byte[])iter.next();
			
				ByteArrayInputStream bin =
    		        new ByteArrayInputStream(sourceName);

            	ObjectInputStream in = new ObjectInputStream(bin);
            	referencesToReturn[i] = (AttributeName)in.readObject();
			}
			
			return referencesToReturn;
		}catch(Exception e){
			DirectoryServiceException dirException = new DirectoryServiceException("Failed to references to " + elementName);
			dirException.setLinkedException(e);
			throw dirException;
		}	
	}
	
	/**
	 * Records that the source attribute backRef points at elementName. The record is created and
	 * saved first if missing, then the entry is added and the record is saved again.
	 */
	public void addBackReference(String elementName, AttributeName backRef) throws DirectoryServiceException{
		try {
			
			
			IDirElement backRefElement = getBackRefElement(elementName);
			
			// name of attribute must be backRef.toString
			// value of attribute is the serialized AttributeName
		
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bout);
					
			out.writeObject(backRef);
			byte[] bref = bout.toByteArray();
			out.close();
				
			// Keyed by backRef.toString(), so adding the same source attribute twice replaces one
			// entry instead of adding a second.
			backRefElement.getAttributes().setBytesAttribute(backRef.toString(), bref);
				
		
          	setBackRefElement(elementName, backRefElement);
		} catch(Exception e){
			DirectoryServiceException dirException = new DirectoryServiceException("Failed to add back reference '" + backRef + "' to " + elementName);
			dirException.setLinkedException(e);
			throw dirException;
		} 
	}
	
	/**
	 * Removes one source attribute from elementName's record. If that was the last entry,
	 * setBackRefElement deletes the record. When no record existed, getBackRefElement creates an
	 * empty one, and the save step deletes it again because it is empty.
	 */
	public void deleteBackReference(String elementName, AttributeName backRef) throws DirectoryServiceException {
		try{
			
			IDirElement backRefElement = getBackRefElement(elementName);
		
			// name of attribute is backRef.toString
		
			backRefElement.getAttributes().deleteAttribute(backRef.toString());
		
			setBackRefElement(elementName, backRefElement);
		} catch(Exception e){
			DirectoryServiceException dirException = new DirectoryServiceException("Failed to delete back reference '" + backRef + "' to " + elementName);
			dirException.setLinkedException(e);
			throw dirException;
		} 
	}
	
	/**
	 * Applies a batch of validation changes in order: 0 is create, 1 is update, and 2 is delete,
	 * and other change types fall through the switch untouched. The first failure stops the loop,
	 * and changes already applied stay applied.
	 */
	public void updateBackReferences(IValidationElementChange[] validationChanges) throws DirectoryServiceException{
		
		try{
			for (int i = 0; i < validationChanges.length; i++){
				switch (validationChanges[i].getChangeType()){
					case 0:
						// do create.
						// there is no current.
						// element is expected to be complete
						elementCreated((IDirElement)validationChanges[i].getElement());
						break;
					
					case 1:
						// do update.
						// current is readonly current element in storage
						// element is Delta element
					
						IDirElement currentElement = (IDirElement)validationChanges[i].getBeforeImage();
						// For an update the element is a delta, not a full element, so the before
						// image is needed to rebuild the result.
						IDeltaElement delta = (IDeltaElement)validationChanges[i].getElement();
											
						elementModified(currentElement, delta);
					
						break;
					case 2:
						// do delete.
						// the deleted element is the before image.

						IDirElement deletedElement = (IDirElement)validationChanges[i].getBeforeImage();
					
						// A delete with no before image has no references to remove and is
						// skipped.
						if (deletedElement != null){
							elementDeleted(deletedElement);
						}
					
						break;
					
				} // switch
			} // for
		} catch(Exception e){
			DirectoryServiceException dirException = new DirectoryServiceException("Failed to update back references");
			dirException.setLinkedException(e);
			throw dirException;
		}
	} // updateBackReferences
	
	public void elementCreated(IDirElement newElement) throws DirectoryServiceException{
		try{
			// With no current element, every reference in the new element counts as added.
			updateBackReferences(null, newElement);
		} catch(Exception e){
			DirectoryServiceException dirException = new DirectoryServiceException("Failed to create back references");
			dirException.setLinkedException(e);
			throw dirException;
		}
	} // elementCreated 
	
	public void elementModified(IDirElement currentElement, IDeltaElement updateElement) throws DirectoryServiceException{
		try{
			// The delta is applied to a writable clone so currentElement stays unchanged for the
			// before/after comparison.
			IDirElement updatedElement = (IDirElement)currentElement.createWritableClone();
			((Element)updatedElement).doApplyDelta(((DeltaElement)updateElement).createClone());
			
			updateBackReferences(currentElement, updatedElement);
			
		} catch(Exception e){
			DirectoryServiceException dirException = new DirectoryServiceException("Failed to update back references");
			dirException.setLinkedException(e);
			throw dirException;
		}
	}// elementModified
	
	public void elementDeleted(IDirElement currentElement) throws DirectoryServiceException{
		try{
			deleteBackReferences(currentElement);
		} catch(Exception e){
			DirectoryServiceException dirException = new DirectoryServiceException("Failed to delete back references");
			dirException.setLinkedException(e);
			throw dirException;
		}
	}// elementDeleted
	
	// allows callers to delete back refs by passing an elementName instead of an IDirElement
	public void elementDeleted(String elementName) throws DirectoryServiceException
	{
		IDirElement currentElement = m_ds.getElementAsIs(elementName, true);
		elementDeleted(currentElement);
	}
	
	/**
	 * Type tracking is checked on the updated element only. Both maps link a source AttributeName
	 * to the name of the element it points at. Targets whose name contains "/NO_STORAGE:" get no
	 * back reference. Additions are applied before deletions; for a retargeted reference, the new
	 * target gains the entry and the old target loses it.
	 */
	public void updateBackReferences(IDirElement currentElement, IDirElement updatedElement) throws DirectoryServiceException{
		try{
			if (!tracksReferences(updatedElement)){
				return;
			}
			
			HashMap addedReferences = new HashMap();
			HashMap deletedReferences = new HashMap();
			
			getReferenceChanges(currentElement, updatedElement, addedReferences, deletedReferences);
			
			
			for (Iterator it = addedReferences.keySet().iterator(); it.hasNext();){
				
				
				AttributeName referredAttribute = (AttributeName)it.next();
				String elementName = (String)addedReferences.get(referredAttribute);
				// don't back refer to NO_STORAGE
				if (elementName.indexOf("/NO_STORAGE:") != -1) {
					continue;
				}
				
				// referredAttribute is an AttributeName
				// elementName is the elementName being referenced
				
				addBackReference(elementName, referredAttribute);
			}
			
			for (Iterator it = deletedReferences.keySet().iterator(); it.hasNext();){
			
				AttributeName referredAttribute = (AttributeName)it.next();
				String elementName = (String)deletedReferences.get(referredAttribute);
				// don't back refer to NO_STORAGE
				if (elementName.indexOf("/NO_STORAGE:") != -1) {
					continue;
				}
				
				// referredAttribute is an AttributeName
				// elementName is the elementName being referenced
			
				deleteBackReference(elementName, referredAttribute);
			}
			
		} catch(Exception e){
			DirectoryServiceException dirException = new DirectoryServiceException("Failed to update back references");
			dirException.setLinkedException(e);
			throw dirException;
		}
		
	}
	
	/**
	 * Removes, from every element this element refers to, the entries naming this element's
	 * attributes; used when the element itself is deleted.
	 */
	public void deleteBackReferences(IDirElement element) throws DirectoryServiceException{
		
		try{
			if (!tracksReferences(element)){
				return;
			}
			
			HashMap references = new HashMap();
			
			findReferences(element, references);
			
			
			for (Iterator it = references.keySet().iterator(); it.hasNext();){
				
				
				AttributeName referredAttribute = (AttributeName)it.next();
				String elementName = (String)references.get(referredAttribute);
				// don't back refer to NO_STORAGE
				if (elementName.indexOf("/NO_STORAGE:") != -1) {
					continue;
				}
				
				// referredAttribute is an AttributeName
				// elementName is the elementName being referenced
				
				deleteBackReference(elementName, referredAttribute);
			}
			
		} catch(Exception e){
			DirectoryServiceException dirException = new DirectoryServiceException("Failed to delete back references");
			dirException.setLinkedException(e);
			throw dirException;
		}
	}
		
	
	/**
	 * Fills the caller's maps without clearing them. Example: current has A to /x and B to /y, and
	 * updated has A to /z and C to /w. This gives added {A:/z, C:/w} and deleted {A:/x, B:/y},
	 * because a retargeted key lands in both maps.
	 */
	public static void getReferenceChanges(IDirElement currentElement, IDirElement updatedElement, HashMap addedReferences, HashMap deletedReferences) throws VersionMisMatchException{
			HashMap updatedReferences = new HashMap();
			findReferences(updatedElement, updatedReferences);
			
			// With no current element (creation), every reference in the updated element is added.
			if (currentElement == null){
				addedReferences.putAll(updatedReferences);
				return;	
			}
			
			HashMap currentReferences = new HashMap();
			findReferences(currentElement, currentReferences);
			
			for (Iterator it = currentReferences.keySet().iterator(); it.hasNext();){
				
				AttributeName currentAttribute = (AttributeName)it.next();
				
				if (updatedReferences.containsKey(currentAttribute)){
					// compare values;
				
					if (!currentReferences.get(currentAttribute).equals(updatedReferences.get(currentAttribute))){
						// modified reference 
						addedReferences.put(currentAttribute, updatedReferences.get(currentAttribute));
						deletedReferences.put(currentAttribute, currentReferences.get(currentAttribute));
					}
				} else { // deleted reference
					deletedReferences.put(currentAttribute, currentReferences.get(currentAttribute));
				} // else current != update
			}
			
			for (Iterator it = updatedReferences.keySet().iterator(); it.hasNext();){
				AttributeName updatedAttribute = (AttributeName)it.next();
				
				if (!currentReferences.containsKey(updatedAttribute)){
					addedReferences.put(updatedAttribute, updatedReferences.get(updatedAttribute));
				} // else current == updated. 
			}
	}
	
	/**
	 * Starts the walk with an AttributeName built from the element's own name, so every collected
	 * key is a path from the element to a Reference.
	 */
	public static void findReferences(IDirElement element, HashMap references)
	{
			boolean subclassOnly = (element.getSuperElementName() != null);
			AttributeName currentName = new AttributeName( element.getIdentity().getName(), true );
			findReferences(element.getAttributes(), references, currentName);
		
	} // findReferences(IDirElement, HashMap)
	
	/**
	 * Walks nested attribute sets and lists depth first, appending each key as a path component.
	 * Only Reference values produce entries, so any other value is ignored. Each branch extends
	 * its own clone of name, so sibling paths start from the same prefix.
	 */
	public static void findReferences(IAttributeSet attributes, HashMap references, AttributeName name)
	{
		HashMap map = attributes.getAttributes();
		Set attributeSet = map.keySet();
		Iterator iter = attributeSet.iterator();
		while (iter.hasNext())
		{
			String key = (String)iter.next();
			Object value = map.get(key);
			if (value instanceof IAttributeSet) {
				findReferences((IAttributeSet)value, references,name.createClone().setNextComponent(key));
			}
			else if (value instanceof IAttributeList)
					findReferences((IAttributeList)value, references,name.createClone().setNextComponent(key));
				else if (value instanceof Reference){
					references.put( name.createClone().setNextComponent(key), ((Reference)value).getElementName());
				}
		} // while
	}
	/**
	 * Same walk for lists, with the item index as the path component.
	 */
	public static void findReferences(IAttributeList attributesList, HashMap references, AttributeName name)
	{
		for (int i = 0; i < attributesList.getCount(); i++)
		{
			Object attributeValue = attributesList.getItem(i);
			if (attributeValue instanceof IAttributeSet)
			{
				findReferences((IAttributeSet)attributeValue, references, name.createClone().setNextComponent(i));
			}
			else if (attributeValue instanceof IAttributeList){
					findReferences((IAttributeList)attributeValue, references, name.createClone().setNextComponent(i));
				}
				else if (attributeValue instanceof Reference){
					references.put( name.createClone().setNextComponent(i), ((Reference)attributeValue).getElementName());
				}
		}
	} // findReferences(IAttributeList, HashMap, AttributeName)
	
	/**
	 * Creating variant: a missing record is made and saved, so callers always get an element back.
	 */
	IDirElement getBackRefElement(String elementName) throws DirectoryServiceException{
		return getBackRefElement(elementName, false);
	}
	
	/**
	 * A storage lookup that throws is treated like a missing record. With doNotCreate false, a new
	 * "backRef" element is created and saved at once, before any entry is added. With doNotCreate
	 * true the result can be null.
	 */
	IDirElement getBackRefElement(String elementName, boolean doNotCreate) throws DirectoryServiceException{
		try{
			IDirElement backRefElement = null;
		
         	EntityName entityName = new EntityName (BACK_REF_DIR_PATH + elementName);
		
			try{
			backRefElement = m_ds.getStorage().getElement(entityName);
			}catch(Exception e){
				// no problem
			}
		
			if (backRefElement == null && !doNotCreate){
			// create the back reference element and save it
				backRefElement = ElementFactory.createElement(BACK_REF_DIR_PATH + elementName, "backRef", "100");
			
				m_ds.getStorage().setElement(entityName, backRefElement, true);
			}
		
			return backRefElement;
		} catch(Exception e){
			DirectoryServiceException dirException = new DirectoryServiceException("Failed to get back references for " + elementName);
			dirException.setLinkedException(e);
			throw dirException;
		} 
	}
	
	/**
	 * A record with no attributes is deleted from storage instead of saved, so empty records do
	 * not remain after the last reference is removed.
	 */
	void setBackRefElement(String elementName, IDirElement backRefElement) throws DirectoryServiceException{
		try{
			EntityName entityName = new EntityName (BACK_REF_DIR_PATH + elementName);
		
			if (backRefElement.getAttributes().getAttributes().size() == 0){
       				m_ds.getStorage().deleteElement(entityName);
			} else {
          		m_ds.getStorage().setElement(entityName, backRefElement, true);
			}
		} catch(Exception e){
			DirectoryServiceException dirException = new DirectoryServiceException("Failed to set back references for " + elementName);
			dirException.setLinkedException(e);
			throw dirException;
		} 	}
	
	/**
	 * Deletes a record straight from storage, with no emptiness check.
	 */
	void deleteBackRefElement(String elementName) throws DirectoryServiceException{
		try{
			EntityName entityName = new EntityName (BACK_REF_DIR_PATH + elementName);
			m_ds.getStorage().deleteElement(entityName);

		} catch(Exception e){
			DirectoryServiceException dirException = new DirectoryServiceException("Failed to delete back references for " + elementName);
			dirException.setLinkedException(e);
			throw dirException;
		} 
	}
	
	
	/**
	 * A type is tracked only when the cached list holds an attribute named after it; the
	 * attribute's value is not checked.
	 */
	boolean tracksReferences(IDirElement element){
		// only track references for the types in the back reference type list
		
		Object typeQualifiedForReferenceTracking = m_backRefTypeListElement.getAttributes().getAttribute(element.getIdentity().getType());
		
		if (typeQualifiedForReferenceTracking == null){
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * Removes a storage subtree bottom up: its elements first, then each subdirectory recursively,
	 * and then the directory itself. A path that does not exist returns without error.
	 */
	void deleteDirectory(String pathToDelete) throws DirectoryServiceException{
		try{
			
			EntityName entityName = new EntityName(pathToDelete);
		
			// check if the path actually exists
			if (!m_ds.getStorage().directoryExists(entityName)){
				return;
			}
		
		
			//get list of all elements in the directory
			IElementIdentity[] elementsToDelete = m_ds.getStorage().listElements(entityName);
		
			for (int i=0; i<elementsToDelete.length; i++){
				m_ds.getStorage().deleteElement(new EntityName(elementsToDelete[i].getName()));
			}
		
			IDirIdentity[] dirsToDelete = m_ds.getStorage().listDirectories(entityName);
			for (int j=0; j<dirsToDelete.length; j++){
				deleteDirectory(dirsToDelete[j].getName());
			}
		
			m_ds.getStorage().deleteDirectory(entityName);
		
		} catch(Exception e){
			DirectoryServiceException dirException = new DirectoryServiceException("Failed to delete directory '" + pathToDelete + "'");
			dirException.setLinkedException(e);
			throw dirException;
		} 
	}
	
}// BackReferenceMgr
