package com.bradetec.mf.framework.directory.storage.pse;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.HashPersistent;
import com.zenvenix.util.OSVector;

/**
 * Blob persistent object
 */
public class DSBlob implements IPersistent, IPersistentHooks {
	/**
	 * Constructor 
	 */
	public DSBlob() {
		// A new blob has no chunks: size 0 bytes and length 0 chunks.
		m_blobSize = 0;
		m_blobLength = 0;
		m_blobChunks = new OSVector();
	}	
	/**
	 * Retrieves the total size of data contained in this blob
	 * @return size in bytes
	 */
	public int getBlobSize(){		
			// A negative state means the fields have not been read from the store yet, so they
			// must be fetched before use.
			if(ODIObjectState < 0){
				ObjectStore.fetch(this);
			}	
			return this.m_blobSize;
	}		

	/**
	 * Sets the total size of data contained in this blob
	 * @param size in bytes
	 */
	public void setBlobSize(int size){		
			//DIRTY if needed			
			if((ODIObjectState & 2) != 0){				
				ObjectStore.dirty(this);
			}	
			// Size is normally kept by addChunk; setting it directly can make it disagree with the
			// sum of chunk sizes.
			this.m_blobSize = size;
	}	
	/**
	 * Retrieves the number of chunks in this blob
	 * @return number of chunks
	 */
	public int getBlobLength(){		
			if(ODIObjectState < 0){
				ObjectStore.fetch(this);
			}
			return this.m_blobLength;
	}	

	/**
	 * Sets the number of chunks in this blob
	 * @param size number of chunks
	 */
	public void setBlobLength(int size){		
			//DIRTY if needed			
			if((ODIObjectState & 2) != 0){				
				ObjectStore.dirty(this);
			}
			// Length is also the bound used in preDestroyPersistent, so it must not exceed the
			// number of chunks held.
			this.m_blobLength = size;
	}	

	/**
	 * Retrieve a chunk
	 * @param chunkNum
	 * @return DSBlobChunk - chunk
	 */
	public DSBlobChunk getBlobChunk(int chunkNum){		
			if(ODIObjectState < 0){
				ObjectStore.fetch(this);
			}
			// chunkNum is zero-based and must be below getBlobLength.
			return (DSBlobChunk)this.m_blobChunks.get(chunkNum);
	}		

	/**
	 * Adds a chunk to the blob 
	 * @param chunk
	 */
	public void addChunk(DSBlobChunk chunk){		
			//DIRTY if needed			
			if((ODIObjectState & 2) != 0){				
				ObjectStore.dirty(this);
			}
			// Chunks are only ever appended, so their order is the order the data was added.
			this.m_blobChunks.add(this.m_blobChunks.size(), chunk);
			// Size and length grow together; for example chunks of 100 and 50 bytes give size 150
			// and length 2.
			this.m_blobSize += chunk.getSize();
			this.m_blobLength += 1;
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
	 * Destroying the blob destroys every chunk and then the chunk vector, so chunks must not be
	 * shared between blobs.
	 */
	public void preDestroyPersistent(){
			//FETCH if needed
			if(ODIObjectState < 0){
				ObjectStore.fetch(this);
			}
			
			// The loop goes by m_blobLength, not the vector size, so the two must agree.
			for(int i = 0; i < m_blobLength; i++) {
				ObjectStore.destroy(m_blobChunks.get(i));
			}
			
			// The vector is destroyed after its chunks, while they can still be reached through
			// it.
			ObjectStore.destroy(m_blobChunks);
			
			//DIRTY if needed
			if((ODIObjectState & 2) != 0){
				ObjectStore.dirty(this);
			}					
			//set references to GC
			this.m_blobChunks = null;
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
		DSBlob copy = (DSBlob)super.clone();    
		// The copy shares the chunk vector with the source, so adding a chunk to one changes what
		// the other sees.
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
	private int m_blobSize;
	private int m_blobLength;
	private OSVector m_blobChunks;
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
			// Field numbers 1 to 4 must match those used in flushContents.
			this.ODITheHashCode = go.getIntField(1, cl);
		}

		{
			this.m_blobSize = go.getIntField(2, cl);
		}

		{
			this.m_blobLength = go.getIntField(3, cl);
		}

		{
			this.m_blobChunks = (OSVector)go.getClassField(4, cl);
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
			go.setIntField(2, this.m_blobSize, cl);
		}

		{
			go.setIntField(3, this.m_blobLength, cl);
		}

		{
			go.setClassField(4, this.m_blobChunks, cl);
		}

	}        

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	public void clearContents() {  
		this.ODITheHashCode = 0;
		this.m_blobSize = 0;
		this.m_blobLength = 0;
		this.m_blobChunks = null;

	}                

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	public DSBlob(ClassInfo cl) {    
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
			Class cl = Class.forName("com.bradetec.mf.framework.directory.storage.pse.DSBlob");    
			return ClassInfo.get(cl);    
		    
		} catch (ClassNotFoundException e) {}	    
		return null;    
	}
}
