/*
 * Key/value-pair logical note that differs from its parent only by type 0x38.
 */
package com.bradetec.mtstorage.impl;

final class BTreeRemoveAnyLogicalNote extends BTreeKeyValuePairAbstractLogicalNote{
    static final byte NOTE_TYPE = 0x38;

    byte getType()
    {
        return NOTE_TYPE;
    }
}
