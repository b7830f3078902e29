package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * The content area of a content page, which follows the page header. Deleted objects may stay on
 * a page until it is reorganized, and a page may only be reorganized by a transaction newer than
 * the last one that changed it.
 */
abstract class AbstractContentBuffer extends IObjectsBuffer
{
	abstract void setPageType(byte pageType);

	/**
	 * Sets and logs the number of the last transaction that changed the page.
	 */
	abstract void setTransactionNum(long transactionNum) throws IOException;

	abstract boolean getNeedsReorg();

	/**
	 * Must hold before doReorg is called: only a transaction newer than the page's last changer
	 * may reorganize it.
	 */
	abstract boolean canReorg(long transactionNum);

	abstract void doReorg() throws IOException;
}
