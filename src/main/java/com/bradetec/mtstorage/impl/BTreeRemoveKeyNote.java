/*
 * Key/value note that differs from its parent only by its type, 0x17.
 */
package com.bradetec.mtstorage.impl;

class BTreeRemoveKeyNote extends BTreeKeyValueAbstractNote
{
    static final byte NOTE_TYPE = 0x17;

    byte getType()
    {
        return NOTE_TYPE;
    }
}
