/*
 * Holds the transaction ID, tree dbkey and uniqueness flag that concrete actions share, sets all
 * three together through init, and leaves undoAction to subclasses.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

import java.io.IOException;

abstract class BTreeLifeCycleAbstractAction implements IAction {
        
    protected long m_transID;
    protected long m_treeDbkey; 
    protected boolean m_uniqueIndex; 
        
    public long getTransactionID() {
        return m_transID;
    }
        
    /**
     * These actions carry no before-image object, so both accessors fail with an Error instead of
     * returning null.
     */
    public IObjectInfo getObject(byte[] buffer, int position) {
        throw new Error( "There is no before image object" );
    }
        
    public IObjectInfo getObjectInfo() {
        throw new Error( "There is no before image object" );
    }

    void init(boolean unique, long transID, long treeDbkey) {
        m_uniqueIndex = unique;
        m_transID = transID;
        m_treeDbkey = treeDbkey;
    }
        
    @Override
    public String toString() {
        return getClass().getName() + ": tree dbk: " + m_treeDbkey;
    }

    public abstract void undoAction(Storage storage) throws IOException;
}
