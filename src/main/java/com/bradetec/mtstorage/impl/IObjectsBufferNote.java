/*
 * Content-buffer notes that also report the slot byte of their dbkey.
 */
package com.bradetec.mtstorage.impl;

interface IObjectsBufferNote extends IContentBufferNote {
    byte getSlotNum();
}
