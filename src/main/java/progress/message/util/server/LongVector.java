package progress.message.util.server;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class LongVector implements Cloneable, Serializable {
	/** Initial Capacity (array size) default value if none provided */
	private static final int INITIAL_CAPACITY = 100;

	/** Default capacity increment; also the growth step used by addElement */
	private static final int CAPACITY_INCREMENT = 50;

	/** Initial Capacity
	 *
	 */
	protected int initialCapacity;

	/** Amount to grow array if needed
	 *
	 */
	protected int capacityIncrement;

	/** Instance reference to internal array of longs
	 *
	 */
	protected long[] elementData;

	/** Size of structure
	 *
	 */
	protected int elementCount;

   /** Set up the instance.
    * @param initialCapacity - number of entries to start out with
    * @param capacityIncrement - number to grow capacity by if needed
    */
	public LongVector(final int initialCapacity, final int capacityIncrement) {

		this.initialCapacity = initialCapacity;
		this.capacityIncrement = capacityIncrement;
		elementData = new long[initialCapacity];
		elementCount = 0;
	}

	public LongVector(final int initialCapacity) {

		this(initialCapacity, CAPACITY_INCREMENT);
	}

	public LongVector() {
		this(INITIAL_CAPACITY, CAPACITY_INCREMENT);
	}

	/** Adds long value to structure.
	 *
	 * @param lng
	 */
	public final synchronized void addElement(final long lng) {

		// Grows when one or no free slot remains, and by the fixed CAPACITY_INCREMENT, not by
		// capacityIncrement. With length 100 and 99 elements, the array becomes 150 before the
		// store.
		if (1 >= elementData.length - elementCount) {
		  long[] temp = new long[elementData.length + CAPACITY_INCREMENT];
		  System.arraycopy(elementData, 0, temp, 0, elementData.length);
		  elementData = temp;
		}

		elementData[elementCount] = lng;
		elementCount++;
	}

	/**
	 * return current length of internal array
	 *
	 * @return int
	 */
	public final int capacity() {
		return elementData.length;
	}

	/** Overrides Object clone.
	 * @return Object
	 */
   public synchronized Object clone() {

	   // The copy's initial capacity is the current array length, so removeAllElements on the
	   // clone resets to that length, not to this instance's initialCapacity.
	   LongVector lv = new LongVector(elementData.length,  capacityIncrement);

	   System.arraycopy(elementData, 0, lv.elementData, 0, elementData.length);
	   lv.elementCount = elementCount;

       return lv;
   }


   /** Check if this structure contains this value.
    *
    * @param lng
    * @return true if matching entry found, false if not
    */
	public final boolean contains(final long lng) {
		boolean fnd = false;

		for (int i=0;i<elementCount;i++) {
			if (lng == elementData[i]) {
				fnd = true;
				break;
			}
		}

		return fnd;
	}

	/**
	 * Copy this structures elements into long array.
	 *
	 */
	public final synchronized void copyInto(final long[] lngArray) {
		// A null or too-short target is ignored without signalling, leaving the target unchanged.
		if(null == lngArray) return;
		if (elementCount > lngArray.length) return;

		System.arraycopy(elementData, 0, lngArray, 0, elementCount);
	}

	/**
	 * Get the element at given index.
	 * Throws exception if index is out of range.
	 *
	 * @param index
	 * @return long
	 * @exception ArrayIndexOutOfBoundsException
	 */
	public final synchronized long elementAt(final int index) throws ArrayIndexOutOfBoundsException {
		// This will throw a ArrayIndexOutOfBoundsException if not in range.

		if((0 > index) || (elementCount <= index) || isEmpty())
			throw (new ArrayIndexOutOfBoundsException());

		return elementData[index];
	}

	/**
	 * Return an enumeration instance for this structure.
	 *
	 * @return Enumeration
	 */
	public final synchronized Enumeration elements() {
		// Enumerates a snapshot clone, so later changes to this vector do not affect an
		// enumeration already handed out.
		return new LongVectorEnum((LongVector)this.clone());
	}

	/**
	 * Insure that the structure has at least minCapacity.
	 * Increase its underlying array size as necessary.
	 *
	 * @param minCapacity
	 */
	public final synchronized void ensureCapacity(final int minCapacity) {
		final long[] temp;
		int diff;
		int sz;

		// minCapacity is compared with free slots, not with total length. ensureCapacity(10) on a
		// full array of 100 grows it; on 100 slots with 80 used it does nothing.
		diff = elementData.length - elementCount;

		if (diff >= minCapacity) return;

		sz = 0;

		if (capacityIncrement > diff)
			sz = capacityIncrement;

		else {  //capacityIncrement <= diff
			// Example: length 100, 40 used, diff 60, increment 50, minCapacity 70: sz = 90, new
			// length 190.
			sz = (int)(diff * 1.5);
		}

		sz += elementData.length;
		temp = new long[sz];
		System.arraycopy(elementData, 0, temp, 0, elementCount);
		elementData = temp;
	}

	/**
	 * Get the element at lowest index.
	 *
	 * @return long
	 * @exception java.util.NoSuchElementException
	 */
	public final synchronized long firstElement() throws NoSuchElementException {
		if (isEmpty())
			throw new NoSuchElementException();

		return elementData[0];
	}

	/**
	 * Get the first occurrence of specified element.
	 *
	 * @param lng
	 * @return int - index with element match, -1 if no match
	 */
	public final int indexOf(final long lng) {
		// Not synchronized, unlike most methods here, so it can race with concurrent add or
		// remove.
		if (isEmpty())
			return -1;

		boolean fnd = false;
		int i=0;
		for (i=0;i<elementCount;i++) {

			if (elementData[i] == lng) {
				fnd = true;
				break;
			}
		}
		if (fnd)
			return i;

		return -1;
	}

   /** Get the first occurrence of specified element starting at index.
    *
    * @param lng
    * @param index
    */
	public final synchronized int indexOf(final long lng, final int index) {
		if (isEmpty())
			return -1;

		if ((0 > index) || (elementCount <= index))
			return -1;

		boolean fnd = false;
		int i=0;
		for (i=index;i<elementCount;i++) {

			if (elementData[i] == lng) {
				fnd = true;
				break;
			}
		}
		if (fnd)
			return i;

		return -1;
	}

	/**
	 * Currently does nothing.
	 *
	 * @param lng
	 * @param index
	 */
	public final synchronized void insertElementAt(final long lng, final int index) {
	}

	/**
	 * Is this structure empty?
	 *
	 * @return boolean
	 */
	public final boolean isEmpty() {
		if (elementCount == 0)
			return true;
		else
			return false;
	}

	/**
	 * Get the last element in the array.
	 *
	 * @return long
	 * @exception java.util.NoSuchElementException
	 */
	public final synchronized long lastElement() throws NoSuchElementException {
		if (isEmpty())
			throw new NoSuchElementException();

		return elementData[elementCount - 1];
	}

	/**
	 * Get the last instance of match.
	 * Return -1, if no match found.
	 *
	 * @param lng
	 * @return int
	 */
	public final int lastIndexOf(final long lng) {
		if (isEmpty())
			return -1;

		boolean fnd = false;
		int i=0;
		for (i =(elementCount-1);i>=0;i--) {

			if (elementData[i] == lng) {
				fnd = true;
				break;
			}
		}
		if (fnd)
			return i;

		return -1;
	}

   /** Empty structure and reset its size.
   */
	public final synchronized void removeAllElements() {
    	// Drops the array instead of clearing it, so capacity returns to initialCapacity.
    	final long[] temp = new long[initialCapacity];
    	elementData = temp;
    	elementCount = 0;
    }

   /** Find and remove first instance of this value.
	 *
	 * @param lng
	 * @return boolean
	 */
	public final synchronized boolean removeElement(final long lng) {

		if (isEmpty())
			return false;

		boolean fnd = false;
		int i=0;
		for (i=0;i<elementCount;i++) {

			if (elementData[i] == lng) {
				fnd = true;
				break;
			}
		}

		if (false == fnd)
			return false;  //element not in structure

		// Removal builds a new array of the same length and copies around index i, keeping
		// capacity unchanged.
		long[] temp = new long[elementData.length];
		int count = elementCount - 1;

		if (0 == i)
			System.arraycopy(elementData, 1, temp, 0, count);

		else {  // i is between 1 and elementCount - 1
			if (i == (elementCount - 1))
				System.arraycopy(elementData, 0, temp, 0, count);

			else {  // i is between 1 and (elementCount - 2)
				int remainder = elementCount - (i + 1);
				System.arraycopy(elementData, 0, temp, 0, i);
				System.arraycopy(elementData, (i + 1), temp, i, remainder);
			}
		}
		elementData = temp;
		--elementCount;

		return true;
   }

	/**
	 * Eliminate entry stored at given index.
	 * Shift all elements with index above specified down by one.
	 *
	 * @param index
	 */
	public final synchronized void removeElementAt(final int index) {

		if (isEmpty())
			return;

		if ((0 > index) || (elementCount <= index))
			throw (new ArrayIndexOutOfBoundsException());

		final long[] temp = new long[elementData.length];
	 	final int count = elementCount - 1;

		if (0 == index)
			System.arraycopy(elementData, 1, temp, 0, count);

		else {  // i is between 1 and elementCount - 1
			if (index == (elementCount - 1))
				System.arraycopy(elementData, 0, temp, 0, count);

			else {  // i is between 1 and (elementCount - 2)
				final int remainder = elementCount - (index + 1);
				System.arraycopy(elementData, 0, temp, 0, index);
				System.arraycopy(elementData, (index + 1), temp, index, remainder);
			}
		}

		elementData = temp;

		--elementCount;
	 }

	 /**
	  * Set the value at given index.
	  * Old value should be replaced.
	  *
	  * @param lng
	  * @param index
	  */
	 public final synchronized void setElementAt(long lng, final int index) {

	 	if (isEmpty())
	 		throw (new ArrayIndexOutOfBoundsException());

		if ((0 > index) || (elementCount <= index))
			throw (new ArrayIndexOutOfBoundsException());

		elementData[index] = lng;
	 }

	 /**
	  * Set the size of this structure.
	  *
	  * @param newSize - the new element count
	  * @exception ArrayIndexOutOfBoundsException
	  */
	 public final synchronized void setSize(final int newSize) {

	 	if (0 > newSize)
	 		throw (new ArrayIndexOutOfBoundsException());

		if (elementCount == newSize) return;

	 	// Shrinking copies only newSize elements into a fresh array, so slots past newSize read as
	 	// zero if the size is grown again later.
	 	if (elementCount > newSize) {
	 		final long[] temp = new long[elementData.length];
		 	System.arraycopy(elementData, 0, temp, 0, newSize);
		 	elementData = temp;
		 	elementCount = newSize;
	 	}

	 	else {
	 		if (elementData.length > newSize) {
				 for (int i=elementCount; i < newSize; i++)
		 			elementData[i] = 0;
		 		elementCount = newSize;
	 		}

			else {  //elementData.length <= newSize
		 		// When growing past capacity the array becomes exactly newSize long, with no spare
		 		// slot.
		 		final long[] temp = new long[newSize];
				System.arraycopy(elementData, 0, temp, 0, elementCount);
				elementData = temp;
				for (int i=elementCount; i < newSize; i++)
			 		elementData[i] = 0;
				elementCount = newSize;
	 		}
	 	}
	 }

	 /** Return the count of entries in this structure.
	  *
	  * @return int
	  */
	public final int size() {
		return elementCount;
	}

	/** Overrides Object toString() function.
	 * Returns a String representation of this record.
	 * @return String
	 */
	public final synchronized String toString() {
     	final StringBuffer sb = new StringBuffer();

     	sb.append("LongVector information:\n");
     	sb.append("\tinitial capacity: ");
     	sb.append(Long.toString(initialCapacity));
     	sb.append("\n\tcapacity increment: ");
     	sb.append(Long.toString(capacityIncrement));
	 	sb.append("\n\tcurrent capacity: ");
     	sb.append(Long.toString(elementData.length));
	 	sb.append("\n\tcurrent size (element count): ");
		sb.append(Long.toString(elementCount));
	 	for(int i=0;i<elementCount;i++)
			sb.append(("\n\telement[" + Integer.toString(i) + "]: ") + Long.toString(elementData[i]));
	 	sb.append("\n\n");
     	
		return (sb.toString());
	}

  	/** Resize underlying long array to current entry size.
  	 *
  	 */
	public final synchronized void trimToSize() {

		if (elementData.length == elementCount) return;

		long[] temp = new long[elementCount];
		System.arraycopy(elementData, 0, temp, 0, elementCount);
		elementData = temp;
	}

  	/** Compare current instance to the input parm.
  	 * @param obj
  	 * @return true if all data matches, false if not
  	 */
  	public boolean equals(Object obj) {
  		// Casts without a type check: a non-LongVector argument throws ClassCastException, and
  		// null throws NullPointerException. Capacity is ignored, so vectors with equal contents
  		// compare equal.
  		if((((LongVector)obj).elementCount != elementCount))
  			return(false);
		
		boolean match = true;

  		for(int i=0; i<elementCount; i++)
  			if(((LongVector)obj).elementData[i] != elementData[i]) {
				match = false;
				break;
			}
		
  		return(match);
	}

  	/** Return hashcode for this entry.
  	 * @return int - hashcode for this entry
  	 */
  	public int hashCode() {
 		// XORs the count with all elements, then truncates to the low 32 bits. Equal vectors give
 		// equal hashes, consistent with equals.
 		long result = (long)elementCount;

		for(int i=0; i<elementCount; i++) {
 			result ^= (elementData[i]);
		}

 		Long Lng = new Long(result);

 		return(Lng.intValue());
 	}
}
