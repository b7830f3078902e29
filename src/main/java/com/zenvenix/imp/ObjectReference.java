package com.zenvenix.imp;

import com.zenvenix.Placement;

/**
 * Reference to a persistent object, with its placement, location and
 * cache state.
 */
public interface ObjectReference {

    /** Cache flag bits and other constants. */
    interface Constants {
	/* cache flag bits */
	int RB_BIT = 0x01;
	int WB_BIT = 0x02;
	int STALE_BIT = 0x04;
	int DESTROYED_BIT = 0x08;
	/**
	 * These are distinct single bits, so flags are combined and tested with masks.
	 */
	int NEW_BIT = 0x00010;
	/** A reference made persistent in the current transaction: the same bit as NEW_BIT. */
	int NEWLY_PERSISTENT_BIT = NEW_BIT;
	int NEWLY_EXPORTED_BIT = 0x00020;
	int HAS_EXPORTED_FORM_BIT = 0x00040;
	int CACHED_BIT = 0x00080;
	/**
	 * A transaction index is kept within 0..0xFF.
	 */
	short MAX_TXN_INDEX = (short)0x000000FF;
	/* -1 == 0xFFFFFFFF */
	int SINGLETON_ARRAY_COUNT = -1;
	String nullOIDString = "<null>";
    }

    /**
     * Returns a hash code for the object reference.
     */
    int hashCode();

    boolean equals(Object obj);

    boolean equals(Placement placement, long location, int typeCode);

    /**
     * Returns the type code of the referenced object.
     */
    int getAFTypeCode();

    /**
     * Returns the number of array dimensions.
     */
    int getArrayDimensions();

    /**
     * Returns the array element count.
     */
    int getArrayElementCount();

    /**
     * Gets the placement for this object.
     */
    Placement getPlacement();

    /**
     * Gets the location of this object.
     */
    long getLocation();

    /**
     * Gets the cache flag bits.
     */
    short getFlags();

    /**
     * Sets the cache flag bits.
     */
    void setFlags(short mask);

    /**
     * Gets the transaction index.
     */
    short getTxnIndex();

    void setTxnIndex(short txnIndex);


    /**  
     * Saves element 0 of the given object.
     */
    void saveElement0(Object o);

    /**
     * Restores element 0 of the given object.
     */
    void restoreElement0(Object restored);

}
