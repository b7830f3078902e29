package com.bradetec.mtstorage.impl;

/**
 * Interface to indicate notes that are page notes read / written from the
 * pages in the storage.
 * <p>
 */
interface IPageNote extends INote {
}
