package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * What the page manager does with the content of a data page when it undoes or redoes a note.
 * It is an abstract class and not an interface because the content buffer keeps
 * setTransactionNum package-private.
 */
abstract class IObjectsBuffer
{
	abstract void undo(IContentBufferNote note) throws IOException;

	abstract void redo(IContentBufferNote note) throws IOException;

	/**
	 * Sets the number of the last transaction that changed the page; logged when doLog is true.
	 */
	abstract void setTransactionNum(long transactionNum, boolean doLog) throws IOException;
}
