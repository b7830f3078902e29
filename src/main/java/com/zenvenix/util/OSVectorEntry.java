/*
 * Holds one bucket of an OSVector: a fixed-length slot array stored as persistent field 1. clone
 * fetches and copies the slot array so buckets are independent while their element objects stay
 * shared, and destroy releases the slot array before the entry itself.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectStore;
import com.zenvenix.Persistent;

import java.io.Serializable;

public class OSVectorEntry extends Persistent implements Cloneable, Serializable {

    static final long serialVersionUID = 1113010541121785281L;
    
    /**
     * Length equals the owning vector's table size.
     */
    protected Object[] elementData;
       
    private static final ClassInfo OSVEI;

    static {
      OSVEI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVectorEntry"));
    }
    
    public void initializeContents(GenericObject go) { 
      this.elementData = (Object[])(go.getArrayField(1, OSVEI));
    } 


    public void flushContents(GenericObject go) { 
      go.setArrayField(1, this.elementData, OSVEI);
    } 

    public void clearContents() { 
     this.elementData = null;
    } 
    
    /**
     * Fetches the entry and its slot array first so the copy has every slot of the same length.
     */
    public synchronized Object clone() throws CloneNotSupportedException {      
      Persistent.fetch(this);
      Persistent.fetch(this.elementData);
      try {
        OSVectorEntry result = (OSVectorEntry)super.clone();
        Object[] theElementData = new Object[this.elementData.length];
        System.arraycopy(this.elementData, 0, theElementData, 0, this.elementData.length);
        result.elementData = theElementData;
        return result;
      }      
      catch (CloneNotSupportedException e) {
        // This should never happen since this class implements Cloneable
        throw new FatalInternalException("Attempt to clone OSVectorEntry failed");
      }
    }    
    
    public OSVectorEntry(ClassInfo ci) {}    
    
    OSVectorEntry() { }    
    
    /**
     * Builds an empty bucket of entryTableSize null slots.
     */
    public OSVectorEntry(int entryTableSize) {
        this.elementData = new Object[entryTableSize];
    }
      
    /**
     * Destroys the slot array while this entry still references it, then the entry.
     */
    public void destroy() {
      Persistent.fetch(this); 
      ObjectStore.destroy(this.elementData);
      ObjectStore.destroy(this);
    }
    
    public int hashCode() {
      return super.transientHashCode(); 
    }
    
}
