package com.bradetec.mf.framework.directory.storage.pse;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.HashPersistent;

/**
 * ByteArrayWrapper persistent class
 */
public class ByteArrayWrapper implements IPersistent, IPersistentHooks{	
	/**
	 * constructor
	 * @param bytes the bytes to wrap
	 */
	public ByteArrayWrapper(byte[] bytes){
		// The array is held by reference, not copied, so later changes by the caller show through
		// until the wrapper is flushed.
		this._Bytes = bytes;
	}
	/**
	 * getter for the wrapped bytes
	 * @return byte[]
	 */
	public byte[] getBytes(){		
			// A negative state means the fields have not been read from the store yet, so they
			// must be fetched before use.
			if(ODIObjectState < 0){
				ObjectStore.fetch(this);
			}			
			return this._Bytes;
	}
	
	/**
	 * Runs after the fields are read, so the wrapped array is fetched too and getBytes can return
	 * it ready to use.
	 */
	public void postInitializeContents(){	
		ObjectStore.fetch(this._Bytes);			
	}

	public void preFlushContents(){	
			boolean isPersistent = ObjectStore.isPersistent(this);		
			if(!isPersistent){
				return;//	this is transient object			
			}	
			// The array is stored on its own, so it has to be placed in the same database as this
			// wrapper before the flush writes the reference.
			boolean migrated = ObjectStore.isPersistent(this._Bytes);		
			if(!migrated){	
				ObjectStore.migrate(this._Bytes, Database.of(this), false);		
			}
			// Evicting the array after the flush lets its memory go while the wrapper stays
			// loaded; the argument 2 is passed to the store as is.
			ObjectStore.evict(this._Bytes, 2);
	}

	/*
	* Do nothing
	*/		
	public void preClearContents(){
	}

	/**
	 * Destroying the wrapper also destroys the stored array, so the array must not be shared with
	 * another persistent object.
	 */
	public void preDestroyPersistent(){
			//FETCH if needed
			if(ODIObjectState < 0){
				ObjectStore.fetch(this);
			}
			
			// A wrapper built around a null array has nothing stored to destroy.
			if(this._Bytes != null){
				ObjectStore.destroy(this._Bytes);		
			}	
			//DIRTY if needed
			if((ODIObjectState & 2) != 0){
				ObjectStore.dirty(this);
			}	
			//set references to GC
			this._Bytes = null;
	}
  	/**
	* ODI reference - DO NOT MODIFY
	*/      
  	private transient ObjectReference objectRef;	
  	
	/**
	* ODI state - DO NOT MODIFY
	*/      
	public transient byte ODIObjectState;	

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	public ObjectReference ODIgetRef(){	
		return objectRef;
	}  
	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	public void ODIsetRef(ObjectReference ref){	
		this.objectRef = ref;
	}	
		/**    
	* ODI method - DO NOT MODIFY   
	*/    
	public byte ODIgetState(){	
		return this.ODIObjectState;	
	}    
	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	public void ODIsetState(byte state){	
		this.ODIObjectState = state;
	}	

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	protected synchronized Object clone() throws CloneNotSupportedException{	
		if(this.ODIObjectState < 0){            
			ObjectStore.fetch(this);
		}		
		// The copy shares the array and other field references with the source; only the hash code
		// and the store fields are reset.
		ByteArrayWrapper copy = (ByteArrayWrapper)super.clone();    
		copy.ODITheHashCode = copy.computeHashCode();
		//clear ODI transient fields	    
		copy.objectRef = null;    
		// State 0 and a null reference make the copy a new transient object, not bound to the
		// source's stored record.
		copy.ODIObjectState = 0;    
		return copy;    
	}			
	
	/**    
	* ODI persistent fields - DO NOT MODIFY    
	*/    
	private int ODITheHashCode = HashPersistent.getNextHashCode();    
	private byte[] _Bytes;
	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	public int hashCode() {    
		if(this.ODIObjectState < 0){            
			ObjectStore.fetch(this);
		}		
		return this.ODITheHashCode;    
	}       

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	private int computeHashCode() {    
		return HashPersistent.getNextHashCode();    
	}          

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	public void initializeContents(GenericObject go) {  
		ClassInfo cl = classInfoInstance;

		{
			// Field numbers 1 and 2 must match those used in flushContents, or the hash code and
			// bytes would be swapped or lost.
			this.ODITheHashCode = go.getIntField(1, cl);
		}

		{
			this._Bytes = (byte[])go.getArrayField(2, cl);
		}

	}        

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	public void flushContents(GenericObject go) {  
		ClassInfo cl = classInfoInstance;

		{
			go.setIntField(1, this.ODITheHashCode, cl);
		}

		{
			go.setArrayField(2, this._Bytes, cl);
		}

	}        

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	public void clearContents() {  
		this.ODITheHashCode = 0;
		this._Bytes = null;

	}                

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	public ByteArrayWrapper(ClassInfo cl) {    
	}    

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	static ClassInfo classInfoInstance = loadClassInfo();    

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	private static final ClassInfo loadClassInfo() {    
		
		try {    
			// A null ClassInfo here would leave the read and write methods without field layout,
			// so the class name must match this class.
			Class cl = Class.forName("com.bradetec.mf.framework.directory.storage.pse.ByteArrayWrapper");    
			return ClassInfo.get(cl);    
		    
		} catch (ClassNotFoundException e) {}	    
		return null;    
	}
}
