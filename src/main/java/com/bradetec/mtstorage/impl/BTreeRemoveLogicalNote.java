/*
 * Key/value-pair logical note, distinguished from its parent only by type 0x37.
 */
package com.bradetec.mtstorage.impl;

final class BTreeRemoveLogicalNote extends BTreeKeyValuePairAbstractLogicalNote{
    static final byte NOTE_TYPE = 0x37;

    byte getType()
    {
        return NOTE_TYPE;
    }
}
