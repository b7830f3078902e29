/*
 * Key/value note that differs from its parent only in reporting type 0x16.
 */
package com.bradetec.mtstorage.impl;

class BTreeRemoveValueNote extends BTreeKeyValueAbstractNote {
	static final byte NOTE_TYPE = 0x16;

	byte getType() {
		return NOTE_TYPE;
	}
}
