/*
 * Logical log note of type 54 using the shared tree life-cycle layout.
 */
package com.bradetec.mtstorage.impl;

final class BTreeCreateTreeLogicalNote extends BTreeLifeCycleAbstractLogicalNote {
    final static byte NOTE_TYPE = 54;

    byte getType() {
        return NOTE_TYPE;
    }
}
