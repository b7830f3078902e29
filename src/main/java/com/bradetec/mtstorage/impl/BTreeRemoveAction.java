/*
 * Undoes a B-tree remove by putting the key and value back into the tree, unless m_noAction is
 * set.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeRemoveAction extends BTreeKeyValuePairAbstractAction {

	public void undoAction(Storage storage) throws IOException {
		if (!m_noAction) {
		    storage.getBTreeManager ().put (new Long (m_transID), m_treeDbkey,
	                m_key, m_value, null, false);
		}
	}
}
