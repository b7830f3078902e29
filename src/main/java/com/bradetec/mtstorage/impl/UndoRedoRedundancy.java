/*
 * Unchecked exception type with no state, told apart only by its class.
 */
package com.bradetec.mtstorage.impl;

class UndoRedoRedundancy
	extends RuntimeException
{
}
