/*
 * Pooled byte buffer with a recorded size, an auxiliary object and the next link that Pool's free
 * lists use.
 */
package com.zenvenix.imp;

public interface PoolElement 
{
    void initialize(int size);
    PoolElement getNext(); 
    void setNext(PoolElement e); 
    int getSize(); 
    void setSize(int size);
    byte[] getData();
    void setData(byte[] newData);
    Object  getAuxData();
    void setAuxData(Object aux);
}
