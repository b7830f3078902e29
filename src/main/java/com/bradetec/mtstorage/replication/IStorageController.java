/*
 * Single check for whether this side may become active.
 */
package com.bradetec.mtstorage.replication;

public interface IStorageController {

	boolean allowedToGetActive();
}
