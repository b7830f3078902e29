/*
 * Log note of type 21 that reuses the shared key-value note layout.
 */
package com.bradetec.mtstorage.impl;

class BTreeAddValueNote extends BTreeKeyValueAbstractNote {
    final static byte NOTE_TYPE = 21;

    byte getType() {
        return NOTE_TYPE;
    }
}
