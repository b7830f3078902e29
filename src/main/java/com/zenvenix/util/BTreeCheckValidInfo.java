/*
 * Holds the running state for one B-tree validity check: the last key seen and its values, the
 * previous leaf, an item count, and the output stream. Failure messages go to that stream, and ok
 * becomes false after the first one.
 */
package com.zenvenix.util;

import com.zenvenix.imp.ObjectManager;

import java.io.PrintStream;

/**
 * Class for managing the correctness checks of a B-Tree.
 *			
 */
class BTreeCheckValidInfo 
{
    byte[] lastKey;
    
    static class IdentitySetWithNulls extends ObjectManager.IdentitySet {
      
    /**
     * This private sentinel stands in for null, so the identity set can record and look up null
     * values.
     */
    private static final Object NULL = new Object();

    boolean contains(Object obj) {
      if (obj == null) obj = NULL;
      return this.get(obj) != null;
    }
    void add(Object obj) {
        if (obj == null) obj = NULL;
        this.put(obj);
    }
    }
        
    IdentitySetWithNulls lastKeyValues;
    boolean checkValue;
    BTreeNode prevLeaf;
    int nItems;
    PrintStream stream;
    boolean ok;

    BTreeCheckValidInfo(PrintStream stream_) {
        this.lastKey = new byte[0];        
        this.lastKeyValues = new IdentitySetWithNulls();
        this.checkValue = false;
        this.prevLeaf = null;
        this.nItems = 0;
        this.stream = stream_;
        ok = true;
    }

    void odiAssert(boolean ok, String msg) {
        if (!ok) assertFailure(msg);
    }

    void assertFailure(String msg) {
        // The header line is printed only before the first failure message.
        if (ok) {
            stream.println("B-tree validity check failed:"); 
            ok = false;
        }
        stream.println(msg);
    }
}
