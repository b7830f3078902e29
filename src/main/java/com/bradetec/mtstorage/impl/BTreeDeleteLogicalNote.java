/*
 * Logical log note of type 58 using the shared tree life-cycle layout.
 */
package com.bradetec.mtstorage.impl;

final class BTreeDeleteLogicalNote extends BTreeLifeCycleAbstractLogicalNote {
    final static byte NOTE_TYPE = 58;

    byte getType() {
        return NOTE_TYPE;
    }
}
