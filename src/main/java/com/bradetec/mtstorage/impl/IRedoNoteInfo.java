package com.bradetec.mtstorage.impl;

/**
 * Marker interface for notes that write data changes to the storage and can
 * be redone.
 */
interface IRedoNoteInfo {

}
