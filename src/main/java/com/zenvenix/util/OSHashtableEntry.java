package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;

public class OSHashtableEntry extends Persistent implements Cloneable {
	Object key;
	Object element;
	OSHashtableEntry next;
	int hash;					// hashCode() of the key

	private static final ClassInfo OSHEI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashtableEntry"));

	// ------------------------------------------------------
	// data copying overrides

	public void initializeContents(GenericObject go) {
		// Field indices 1-4 must stay in step with flushContents: 1 key, 2 element, 3 next, 4
		// hash.
		key = go.getClassField(1, OSHEI);
		element = go.getClassField(2, OSHEI);
		next = (OSHashtableEntry) go.getClassField(3, OSHEI);
		hash = go.getIntField(4, OSHEI);
    }
  

	public void flushContents(GenericObject go) {
		go.setClassField(1, key, OSHEI);
		go.setClassField(2, element, OSHEI);
		go.setClassField(3, next, OSHEI);
		go.setIntField(4, hash, OSHEI);
    }
  

	public void clearContents() {
		key = null;
		element = null;
		next = null;
		hash = 0;
    }

	// ------------------------------------------------------

	/**
	 * Clones this entry together with the rest of its chain
	 */
	public synchronized Object clone()  throws CloneNotSupportedException {
		// Load the persistent state first so super.clone copies real field values rather than
		// unloaded ones.
		fetch(this);
		try {
			OSHashtableEntry theClone = (OSHashtableEntry) super.clone();
			if (next != null) {
				// Deep-copies the whole chain by recursion, one call per following entry.
				theClone.next = (OSHashtableEntry) next.clone();
			}
			return theClone;
		} catch (CloneNotSupportedException e)  {
			throw new FatalInternalException("Attempt to clone OSHashtableEntry failed");         
		}
	}

	/**
	 * Used by the ODI to instantiate dynamically
	 */
	public OSHashtableEntry(ClassInfo ci) {
		super();
	}	

	OSHashtableEntry(Object okey, Object oelement, int ohash) {
		key = okey;
		element = oelement;
		hash = ohash;
		next = null;
	}
	
	void setNext(OSHashtableEntry n) {
		// Marked dirty before the write so the new link is saved.
		dirty(this); 
		next = n;
	}

	OSHashtableEntry getNext() {
		fetch(this);
		return next;
	}

	/*
	 * rehash the entry (gotta do this when the underlying hash function for the
	 * objects contained as keys in the hashtable changes value)
	 */
	void rehash() {
		try {
			ObjectStore.fetch(this);
			// A null key keeps its old hash.
			if (key != null) {
				hash = key.hashCode();
			}
		} catch (ObjectNotFoundException e) { 
			//fail to rehash if the object is not found - must have been deleted?
		}
	}

	/*
	 * destroy this entry and all subsequent entries in the chain
	 */
	void destroyChain() {
		// Loaded first so next is readable; successors are destroyed before this entry, one
		// recursive call per entry.
		fetch(this);
		if (null != next) {
			next.destroyChain();
		}
		ObjectStore.destroy(this);
	}

	/**
	 * Returns the transient hash code of this entry.
	 */
	public int hashCode() {
		// Identity-based hash of the entry itself, unrelated to the key's hash field.
		return super.transientHashCode();
	}
}
