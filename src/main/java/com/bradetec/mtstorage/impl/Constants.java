package com.bradetec.mtstorage.impl;

public final class Constants {
    // used to indicate no transaction / note number in the storage.
    static final long NO_TRANSACTION = 0;
    /**
     * Marks no note with -1, while no transaction is 0.
     */
    static final long NO_NOTE = -1;

    static int MIN(int i1, int i2) {
        return i1 < i2 ? i1 : i2;
    }
    static long MIN(long l1, long l2) {
		return l1 < l2 ? l1 : l2;
	}
    /**
     * Returns the smallest of three values, applying the two-value form twice.
     */
    static long MIN(long l1, long l2, long l3) {
    	long min = MIN(l1, l2);
    	return MIN(min, l3);
	}
}
