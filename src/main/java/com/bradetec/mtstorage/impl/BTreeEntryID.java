/*
 * Lock ID built from dbk, key and value, with false as its first argument.
 */
package com.bradetec.mtstorage.impl;

final class BTreeEntryID extends BTreeLockID {
    BTreeEntryID(long dbk, byte[] key, byte[] value) {
        super(false, dbk, key, value);
    }
}
