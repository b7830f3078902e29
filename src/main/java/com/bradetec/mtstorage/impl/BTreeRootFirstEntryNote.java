/*
 * Key/value note that differs from its parent only by type 0x14.
 */
package com.bradetec.mtstorage.impl;

final class BTreeRootFirstEntryNote extends BTreeKeyValueAbstractNote
{
    static final byte NOTE_TYPE = 0x14;

    byte getType()
    {
        return NOTE_TYPE;
    }
}
