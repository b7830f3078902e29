package com.bradetec.mtstorage.impl;

/**
 * This class is the note implement to with logical page type of async delete,
 * mostly the same with the DeleteLogicalNote.
 */
final class DeleteByAsyncThreadLogicalNote extends DeleteLogicalNote {

    /**
     * Hides the parent's type value; getType is overridden so writeNote uses 60.
     */
    protected static byte NOTE_TYPE = (byte) 60;

    /*
     * (non-Javadoc)
     * 
     * @see com.bradetec.mtstorage.impl.LogicalNote#getType()
     */
    byte getType() {
        return NOTE_TYPE;
    }
}
