package com.bradetec.mf.framework.directory.storage.pse;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.HashPersistent;

/**
 * One name in a named collection of the storage (the subscribers of change notifications).
 */
public class CollectionElement implements IPersistent, IPersistentHooks {

	public CollectionElement(String name) {
		this.m_name = name;
	}

	public String getName(){
		// A negative state marks a hollow object, and fetching loads the persistent fields before
		// they are read.
		if(ODIObjectState < 0){
			ObjectStore.fetch(this);
		}
		return this.m_name;
	}

	public void preDestroyPersistent(){
	}

	protected synchronized Object clone() throws CloneNotSupportedException{
		if(this.ODIObjectState < 0){
			ObjectStore.fetch(this);
		}
		CollectionElement copy = (CollectionElement)super.clone();
		// The clone gets a new hash code, no reference and state 0, so it is a new transient
		// object rather than a second handle on the stored one.
		copy.ODITheHashCode = HashPersistent.getNextHashCode();
		copy.objectRef = null;
		copy.ODIObjectState = 0;
		return copy;
	}

  	/**
	* ODI reference - DO NOT MODIFY
	*/
  	private transient ObjectReference objectRef;

	/**
	* ODI state - DO NOT MODIFY
	*/
	public transient byte ODIObjectState;

	public ObjectReference ODIgetRef(){
		return objectRef;
	}

	public void ODIsetRef(ObjectReference ref){
		this.objectRef = ref;
	}

	public byte ODIgetState(){
		return this.ODIObjectState;
	}

	public void ODIsetState(byte state){
		this.ODIObjectState = state;
	}

	public int hashCode() {
		if(this.ODIObjectState < 0){
			ObjectStore.fetch(this);
		}
		// The hash code is a persistent field, so it stays the same across reloads of the object.
		return this.ODITheHashCode;
	}

	public void postInitializeContents(){
	}

	public void preFlushContents(){
	}

	public void preClearContents(){
	}

	/**
	* ODI persistent fields - DO NOT MODIFY
	*/
	private int ODITheHashCode = HashPersistent.getNextHashCode();
	private String m_name;

	public void initializeContents(GenericObject go) {
		ClassInfo cl = classInfoInstance;
		// Field numbers 1 and 2 follow the order of the persistent fields, and flushContents must
		// use the same numbers.
		this.ODITheHashCode = go.getIntField(1, cl);
		this.m_name = go.getStringField(2, cl);
	}

	public void flushContents(GenericObject go) {
		ClassInfo cl = classInfoInstance;
		go.setIntField(1, this.ODITheHashCode, cl);
		go.setStringField(2, this.m_name, cl);
	}

	public void clearContents() {
		this.ODITheHashCode = 0;
		this.m_name = null;
	}

	/** The constructor the object database makes hollow objects with. */
	public CollectionElement(ClassInfo cl) {
	}

	static ClassInfo classInfoInstance = ClassInfo.get(CollectionElement.class);
}
