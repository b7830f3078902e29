/*
 * Records a B-tree put so it can be reversed. init copies the key, the new value and, when there
 * was one, the old value into private arrays, so later changes to the caller's buffers do not
 * affect this record. undoAction does nothing if the value already existed. If an old value was
 * recorded, it puts that value back through the storage's BTreeManager; if not, it removes the
 * added key and value. The IAction accessors for a before-image object throw an Error, because
 * this action holds no object image.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

import java.io.IOException;

/**
 * Undo action for a BTree put: puts the old value back, or removes the
 * value that was added.
 */
final class BTreePutAction implements IAction
{
    /**
     * Dbk of the tree the put went to; undo passes it back to the manager.
     */
    private long m_treeDbkey;
    private byte m_key[];
    private byte m_value[];
    private long m_transID;
    private boolean m_hasOldValue;
    private byte m_oldValue[];
    /**
     * True when the put found the value already present, in which case undo has nothing to
     * reverse.
     */
    private boolean m_valueAlreadyExisted;
    
    public long getTransactionID()
    {
        return m_transID;
    }
    
    public IObjectInfo getObject(byte buffer[], int offset)
    {
        throw new Error("No before image object");
    }
    
    public IObjectInfo getObjectInfo()
    {
        throw new Error("No before image object");
    }
    
    void init(
        long transID, 
        long treeDbk, 
        byte key[], 
        int keyOffset, 
        int keyLength,
        byte value[],
        int valueOffset,
        int valueLength,
        boolean hasOldValue,
        byte oldValue[],
        int oldValueOffset,
        int oldValueLength,
        boolean valueAlreadyExisted)
    {
        m_transID = transID;
        m_treeDbkey = treeDbk;
        m_hasOldValue = hasOldValue;
        m_valueAlreadyExisted = valueAlreadyExisted;
        
        // A null key or value stays null and is not copied, and its offset and length are then
        // ignored.
        if (key != null)
        {
            m_key = new byte[keyLength];        
            System.arraycopy(key, keyOffset, m_key, 0, keyLength);
        }
        else
            m_key = null;
        
        if (value != null)
        {
            m_value = new byte[valueLength];
            System.arraycopy(value, valueOffset, m_value, 0, valueLength);
        }
        else
        {
            m_value = null;
        }

        // The old value is copied only when hasOldValue is set and an array was supplied.
        if (oldValue != null && m_hasOldValue)
        {
            m_oldValue = new byte[oldValueLength];
            System.arraycopy(oldValue, oldValueOffset, m_oldValue,
                0, oldValueLength);
        } 
        else
            m_oldValue = null;
    }
    
    /**
     * Reports array lengths rather than contents, with 0 for any null array.
     */
    public String toString()
    {
        return this.getClass().getName() + ": tree dbk: " + m_treeDbkey + 
            " value already existed " + m_valueAlreadyExisted +
            " key length: " + (m_key != null ? m_key.length : 0) + 
            " has old value: " + m_hasOldValue + 
            " value length: " + (m_value != null ? m_value.length : 0) + 
            " old value length: " + (m_oldValue != null ? m_oldValue.length : 0);
    }
    
    public void undoAction(Storage storage) throws IOException
    {
            // if the value did not change, no need to do anything
        if (m_valueAlreadyExisted)
        {
            return;
        }
        
        BTreeManager tree = (BTreeManager) storage.getBTreeManager();
        
        // Example: a put that replaced value A with B recorded A as the old value, so undo puts A
        // back. A put that added B where there was no old value recorded none, so undo removes B
        // under that key.
        if (m_hasOldValue)
        {
            // we would like to put the old value back again
            tree.put(new Long(m_transID), m_treeDbkey, m_key, m_oldValue, null, false);
        }
        else
        {
                // the value was added, so remove it
            tree.remove(new Long(m_transID), m_treeDbkey, m_key, m_value, null, false);
        }
    }
}
