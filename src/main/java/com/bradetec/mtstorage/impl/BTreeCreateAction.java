/*
 * Undo step for tree creation: on rollback it asks the storage's BTreeManager to delete the tree
 * at m_treeDbkey for transaction m_transID.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeCreateAction extends BTreeLifeCycleAbstractAction {
    BTreeCreateAction() {
    }

    public void undoAction(Storage storage) throws IOException {
    	((BTreeManager)storage.getBTreeManager()).delete(new Long(m_transID),
                                                         m_treeDbkey,
                                                         null,
                                                         false,
                                                         true);
    }
}
