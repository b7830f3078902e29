/*
 * Wraps each step of the plain vector iterator with a staleness check. The list's modification
 * tick is recorded at construction and compared with the current tick before every call, throwing
 * ConcurrentModificationException on any mismatch. The iterator's own add, remove and set re-read
 * the tick afterward, so its changes do not invalidate it.
 */
package com.zenvenix.util;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.ListIterator;

// OSVectorListIterator
//
// This class provides a fail-fast iterator for OSVectorList.
class OSVectorListIterator extends OSVectorIterator
				  implements Enumeration, ListIterator {
    // the modification tick of the vector the last time we looked at it
   				private int modificationTick;
   				private OSVectorList vl;
   
   				// constructors -
   				OSVectorListIterator(OSVectorList v) { super(v); vl = v; modificationTick = vl.getTick(); }
   			/**
   			 * The start index is not range-checked here; listIterator(int) checks it before
   			 * calling this.
   			 */
   			OSVectorListIterator(OSVectorList v, int start) { super(v, start); vl = v; modificationTick = vl.getTick(); }
	
   			// methods -
   
   				public boolean hasMoreElements() { checkStale(); return super.hasMoreElements(); }
   			
   			    public Object nextElement() { checkStale(); return super.nextElement(); }
   			
   			    public void add(Object o) {
   				    checkStale();
    				super.add(o);
    				// insertElementAt raises the list's tick, for example from 5 to 6, so the
    				// stored tick must become 6 or the next call would throw.
    				modificationTick = vl.getTick();
    				}
    		
    		    public boolean hasNext() { checkStale(); return super.hasNext(); }
    		
    		    public boolean hasPrevious() { checkStale(); return super.hasPrevious(); }
    			
    			public Object next() { checkStale(); return super.next(); }
    			
    			public Object previous() { checkStale(); return super.previous(); }
    		
    			public int nextIndex() { checkStale(); return super.nextIndex(); }
   	
    		    public int previousIndex() { checkStale(); return super.previousIndex(); }
    	
    			public void remove() {
    				checkStale();
   		  			super.remove();
    		  		// removeElementAt also raises the tick, so the stored copy is resynchronized
    		  		// the same way.
    		  		modificationTick = vl.getTick();
    			    }
    	
    			public void set(Object o) {
    	    			checkStale();
    	    			super.set(o);
    	    			// setElementAt raises the tick as well, even though the size is unchanged.
    	    			modificationTick = vl.getTick();
    			}
    	
    			private void checkStale() {
    	   	 		// getTick fetches the list before reading the tick.
    	   	 		if (modificationTick != vl.getTick())
    	   	 			throw new ConcurrentModificationException("OSVectorList modified while iterating");
    			}
   			
   			}
