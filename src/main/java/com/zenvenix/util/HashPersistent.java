package com.zenvenix.util;

/**
 * Hash codes for persistent objects: an object keeps the one it got when it was made, stored
 * with its other fields, so that hashed collections still find it in later sessions.
 */
public final class HashPersistent {
    /**
     * Seeded from the clock, so each run starts the sequence at a different point.
     */
    private static int next = (int) System.nanoTime();

    private HashPersistent() {
    }

    /** A new hash code; consecutive codes are spread over the int range. */
    public static synchronized int getNextHashCode() {
        // The sum wraps on overflow. Because the step is odd, 2^32 calls pass before a code
        // repeats.
        next += 0x9E3779B9;
        return next;
    }
}
