package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * Interface implemented by the storage for information structure that were
 * logged and that can be easily undone or redone in the current state of the
 * storage.
 */
interface IRollbackAble {
    // undo the information transmitted in the note passed on the storage
    public void undo(INote note) throws IOException;

    // redo the information transmitted in the note passed on the storage
    public void redo(INote note) throws IOException;
}
