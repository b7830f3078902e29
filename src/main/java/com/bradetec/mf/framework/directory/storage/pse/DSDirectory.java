package com.bradetec.mf.framework.directory.storage.pse;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.HashPersistent;
import com.bradetec.mf.common.config.impl.EntityName;

/**
 * Persistent directory object holding the directory name
 */
public class DSDirectory implements IPersistent, IPersistentHooks {
	/**
	 * The name is kept as given; it is not checked until getParentDirectoryName parses it.
	 */
	public DSDirectory(String dirName) {
		this.m_dirName = dirName;
	}	
	public String getDirectoryName(){		
			if(ODIObjectState < 0){
				ObjectStore.fetch(this);
			}			
			return this.m_dirName;
	}	
	public void setDirectoryName(String dirName){
			//DIRTY if needed
			if((ODIObjectState & 2) != 0){
				ObjectStore.dirty(this);
			}
			this.m_dirName = dirName;
	}	
	/**
	 * Any failure while parsing the name, including a null name, gives an empty string instead of
	 * an exception.
	 */
	public String getParentDirectoryName(){
			if(ODIObjectState < 0){
				ObjectStore.fetch(this);
			}
			// empty string if the parent cannot be determined
			String res = "";
			try{
				res = (new EntityName(this.m_dirName)).getParent();
			}
			catch(Exception  e) {
			}
			return res;
	}
	/**
	 * Unlike the other classes, fields are not fetched first, so m_dirName may still be null here
	 * if the object was never read.
	 */
	public void postInitializeContents(){
	}

	public void preFlushContents(){
	}

	public void preClearContents(){
	}

	public void preDestroyPersistent(){
			//DIRTY if needed
			if((ODIObjectState & 2) != 0){
				ObjectStore.dirty(this);
			}
			// The stored name string is destroyed along with the directory object.
			ObjectStore.destroy(m_dirName);	
			//set references to GC
			m_dirName = null;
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
		DSDirectory copy = (DSDirectory)super.clone();    
		// The copy keeps the same name but gets a new hash code, so it does not hash like the
		// source.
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
	private String m_dirName;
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
			// Field numbers 1 and 2 must match those used in flushContents.
			this.ODITheHashCode = go.getIntField(1, cl);
		}

		{
			this.m_dirName = go.getStringField(2, cl);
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
			go.setStringField(2, this.m_dirName, cl);
		}

	}        

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	public void clearContents() {  
		this.ODITheHashCode = 0;
		this.m_dirName = null;

	}                

	/**    
	* ODI method - DO NOT MODIFY    
	*/    
	public DSDirectory(ClassInfo cl) {    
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
			Class cl = Class.forName("com.bradetec.mf.framework.directory.storage.pse.DSDirectory");    
			return ClassInfo.get(cl);    
		    
		} catch (ClassNotFoundException e) {}	    
		return null;    
	}
}
