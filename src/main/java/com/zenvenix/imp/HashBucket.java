/*
 * Contract for a node that belongs to two singly linked lists (next, next2) and one doubly linked
 * chain, holds a key and an element, and can be moved within that chain.
 */
package com.zenvenix.imp;

public interface HashBucket
{
    Object getKey();
    Object getElement();

    HashBucket getNext();
    void setNext(HashBucket b);

    HashBucket getNext2();
    void setNext2(HashBucket b);

    void makeWritable(HashBucket prev);
    void makeReadable(HashBucket prev);
    void makeCached(HashBucket next);
    void makeHollow();
    void unchain();
    
    HashBucket getNextInChain();
    void setNextInChain(HashBucket bucket);
    HashBucket getPrevInChain();
    void setPrevInChain(HashBucket bucket);
    
    void clearWeakReference();
}
