/*
 * Base for undo records of a B-tree key/value change. init copies the key and value ranges into
 * private arrays along with the transaction and the tree key, and subclasses implement undoAction
 * against Storage. These actions carry no before image, so both object lookups throw an Error.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

import java.io.IOException;

/**
 * 
 *                                                                           
 * <p> Abstract root class for actions used for BTreeValue and 
 * BTreeSecondary objects. Subclasses need to implement the
 * abstract method undoAction. 
 *                                                                               
 */
abstract class BTreeKeyValuePairAbstractAction implements IAction {
    
    protected long m_treeDbkey;
    protected byte[] m_key;
    protected byte[] m_value;
    protected long m_transID;
    protected boolean m_noAction;

    public abstract void undoAction(Storage storage) throws IOException;

    public long getTransactionID() {
        return m_transID;
    }

    public IObjectInfo getObject(byte[] superKey, int keyOffset) {
        throw new java.lang.Error("No before image object");
    }

    public IObjectInfo getObjectInfo() {
        throw new java.lang.Error("No before image object");
    }

    /**
     * Copies the ranges, so later reuse of the caller's arrays cannot change the action. A null
     * array leaves its field null, and its start and length are ignored.
     */
    void init(
        long transID,
        long treeDbkey, 
        byte[] keyArray,
        int keyStart,
        int keyLength,
        byte[] valueArray,
        int valueStart,
        int valueLength,
        boolean noAction) {
        m_transID = transID;
        m_treeDbkey = treeDbkey;
        m_noAction = noAction;
        if (keyArray != null) {
            m_key = new byte[keyLength];
            System.arraycopy(
                keyArray, keyStart, m_key, 0, keyLength);
        }
        else {    
            m_key = null;
        }
        if (valueArray != null) {
            m_value = new byte[valueLength];
            System.arraycopy(
                valueArray, valueStart, m_value, 0, valueLength);
        }
        else {    
            m_value = null;
        }
    }

    /**
     * A null key or value is reported as length 0.
     */
    public String toString() {
        return this.getClass().getName()
        + ": tree dbk: " + m_treeDbkey
        + " key length: " + (m_key != null ? m_key.length : 0)
        + " value length: " + (m_value != null ? m_value.length : 0);
    }
    
}
