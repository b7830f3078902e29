/*
 * Undo step for tree deletion: rollback re-creates the tree at m_treeDbkey with its recorded
 * uniqueness under transaction m_transID.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeDeleteAction extends BTreeLifeCycleAbstractAction {
    BTreeDeleteAction() {
    }

    public void undoAction(Storage storage) throws IOException {
        ((BTreeManager)storage.getBTreeManager()).createBTree(m_uniqueIndex,
                                                              m_transID,
                                                              m_treeDbkey);
    }
}
