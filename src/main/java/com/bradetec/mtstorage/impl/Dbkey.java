/*
 * Packs a page number into the low 48 bits and a slot into bits 48 to 55 of a long; page 5, slot 3
 * gives 0x0003000000000005.
 */
package com.bradetec.mtstorage.impl;

/**
 * Support utility functions for the data base keys.
 *   
 */

final class Dbkey {
    private static final long PAGE_MASK = 0x0000FFFFFFFFFFFFL;

    private static final long SLOT_MASK = 0x00FF000000000000L;

    private static final long RESERVED_MASK = 0xFF00000000000000L;

    static long getPageNumber(long dbkey) {
        return dbkey & PAGE_MASK;
    }

    static byte getSlot(long dbkey) {
        return (byte) ((dbkey & SLOT_MASK) >> 48);
    }

    static long createDbkey(long pageNum, byte slot) {
        return pageNum | ((long) slot << 48);
    }
}
