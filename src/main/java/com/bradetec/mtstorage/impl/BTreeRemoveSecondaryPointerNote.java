/*
 * Key/value note whose only difference from its parent is type 0x1a.
 */
package com.bradetec.mtstorage.impl;

class BTreeRemoveSecondaryPointerNote extends BTreeKeyValueAbstractNote
{
    static final byte NOTE_TYPE = 0x1a;

    byte getType()
    {
        return NOTE_TYPE;
    }
}
