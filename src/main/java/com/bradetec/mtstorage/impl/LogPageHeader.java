/*
 * Reads and writes the header fields at the start of each LogPage buffer. A flags byte at offset 3
 * uses bit 0 to mark the page red and bit 1 to mark the file empty. A note end pointer is stored
 * from offset 0 through BitUtil. Each method touches only the page's buffer.
 */
package com.bradetec.mtstorage.impl;

public final class LogPageHeader
{
    static final byte RED_MASK = 0x01;
    static final byte BLUE_MASK = (byte)0xfe;
    static final byte EMPTY_MASK = 0x02;
    /**
     * ~0x02 is 0xfd, so an AND clears only the empty bit and keeps the color; for example, flags
     * 0x03 (red, empty) become 0x01.
     */
    static final byte NON_EMPTY_MASK = ~EMPTY_MASK;

    public static final int HEADER_LENGTH = 8; // Let it be a multiple of 4
    /**
     * With the default page length of 8192, this is 8184 bytes.
     */
    static final int PAYLOAD_BYTES_IN_PAGE = LogPage.PAGE_LENGTH - HEADER_LENGTH;

    private static final int LAST_NOTE_END_POINTER_OFFSET = 0;
    private static final int FLAGS_FIRST_BYTE_OFFSET = 3;
    private static final int FLAGS_LAST_BYTE_OFFSET = HEADER_LENGTH - 1;

    static void setPageColor(LogPage page, boolean pageIsRed)
    {
        if (pageIsRed) {
            page.getBuffer()[FLAGS_FIRST_BYTE_OFFSET] |= RED_MASK;
        }
        else {
            page.getBuffer()[FLAGS_FIRST_BYTE_OFFSET] &= BLUE_MASK;
        }
    }

    static void setFileEmpty(LogPage page, boolean fileIsEmpty)
    {
        if (fileIsEmpty) {
            page.getBuffer()[FLAGS_FIRST_BYTE_OFFSET] |= EMPTY_MASK;
        }
        else {
            page.getBuffer()[FLAGS_FIRST_BYTE_OFFSET] &= NON_EMPTY_MASK;
        }
    }

    static boolean pageIsRed(LogPage page)
    {
        return (page.getBuffer()[FLAGS_FIRST_BYTE_OFFSET] & RED_MASK) != 0;
    }

    static boolean fileIsEmpty(LogPage page)
    {
        return (page.getBuffer()[FLAGS_FIRST_BYTE_OFFSET] & EMPTY_MASK) != 0;
    }

    static void storeNoteEndPointer(LogPage page, int endPointer)
    {
        BitUtil.putInt3Bytes(page.getBuffer(), LAST_NOTE_END_POINTER_OFFSET, endPointer);
    }

    static int getNoteEndPointer(LogPage page)
    {
        return BitUtil.getInt3Bytes(page.getBuffer(), LAST_NOTE_END_POINTER_OFFSET);
    }
}
