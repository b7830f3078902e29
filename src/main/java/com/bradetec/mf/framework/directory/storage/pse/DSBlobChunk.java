package com.bradetec.mf.framework.directory.storage.pse;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.HashPersistent;

/**
 * BlobChunk is part of the DSBlob persistent object
 */
public class DSBlobChunk implements IPersistent, IPersistentHooks {
	/**
	 * Constructor
	 * @param source bytes held by this chunk
	 */
	public DSBlobChunk(byte[] source){
		// Bytes are kept in a separate wrapper object so they can be stored, fetched and evicted
		// apart from the chunk.
		m_bytes = new ByteArrayWrapper(source);
		// A null source fails here; an empty array gives a chunk of size 0.
		this.m_size = source.length;
	}	
	/**
	 * Get bytes from this chunk
	 * @return chunked bytes
	 */
	public byte[] getBytes(){		
			// A negative state means the fields have not been read from the store yet; the wrapper
			// fetches its own array.
			if(ODIObjectState < 0){
				ObjectStore.fetch(this);
			}			
			return this.m_bytes.getBytes();
	}

	/**
	 * Size of this chunk
	 * @return size in bytes
	 */
	public int getSize(){		
			if(ODIObjectState < 0){
				ObjectStore.fetch(this);
			}			
			return this.m_size;
	}

	public void postInitializeContents(){
	}

	public void preFlushContents(){
	}

	/*
	* Do nothing
	*/		
	public void preClearContents(){
	}

	/**
	 * Destroying the chunk also destroys its byte wrapper, which in turn destroys the stored
	 * array.
	 */
	public void preDestroyPersistent(){
			//FETCH if needed
			if(ODIObjectState < 0){
				ObjectStore.fetch(this);
			}
			
			if(this.m_bytes != null){
				ObjectStore.destroy(this.m_bytes);		
			}	
			//DIRTY if needed
			if((ODIObjectState & 2) != 0){
				ObjectStore.dirty(this);
			}					
			//set references to GC
			this.m_bytes = null;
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
		DSBlobChunk copy = (DSBlobChunk)super.clone();    
		// The copy shares the byte wrapper with the source; only the hash code and the store
		// fields are new.
		copy.ODITheHashCode = copy.computeHashCode();
		//clear ODI transient fields	    
		copy.objectRef = null;    
		copy.ODIObjectState = 0;    
		return copy;    
	}			
	
	/**    
	* ODI persistent fields - DO NOT MODIFY    
	*/    
	private int ODITheHashCode = HashPersistent.getNextHashCode();    
	private ByteArrayWrapper m_bytes;
	private int m_size;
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
			// Field numbers 1 to 3 must match those used in flushContents.
			this.ODITheHashCode = go.getIntField(1, cl);
		}

		{
			this.m_bytes = (ByteArrayWrapper)go.getClassField(2, cl);
		}

		{
			this.m_size = go.getIntField(3, cl);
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
			go.setClassField(2, this.m_bytes, cl);
		}

		{
			go.setIntField(3, this.m_size, cl);
		}

	}        

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	public void clearContents() {  
		this.ODITheHashCode = 0;
		this.m_bytes = null;
		this.m_size = 0;

	}                

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	public DSBlobChunk(ClassInfo cl) {    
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
			Class cl = Class.forName("com.bradetec.mf.framework.directory.storage.pse.DSBlobChunk");    
			return ClassInfo.get(cl);    
		    
		} catch (ClassNotFoundException e) {}	    
		return null;    
	}
}
