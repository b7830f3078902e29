/*
 * Log note of type 18 reusing the shared key-value note layout.
 */
package com.bradetec.mtstorage.impl;

class BTreeInsertNote extends BTreeKeyValueAbstractNote {
    final static byte NOTE_TYPE = 18;

    byte getType() {
        return NOTE_TYPE;
    }
}
