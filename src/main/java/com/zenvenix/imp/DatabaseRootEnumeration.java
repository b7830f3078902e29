package com.zenvenix.imp;

import com.zenvenix.StaleEnumeratorException;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Provides a simple implementation of the <code>com.zenvenix.DatabaseRootEnumeration</code>
 * interface.
 */
public class DatabaseRootEnumeration  extends com.zenvenix.DatabaseRootEnumeration {

    private Enumeration serverEnumeration;
    private com.zenvenix.Transaction txn;   // context-- started when created
    private boolean hasMore;

    //--- private methods ----------------------------------------------------
    private void setMore() {
    // Sets internal state to reflect whether or not right now, at this
    // instant, there are more elements.  The instantaneous answer to the
    // hasMoreElement question is made and used before actually producing the
    // next element, in case the element is deleted in another thread before
    // being requested.  (It must still be "thread safe" and not return a NULL
    // reference in that case.)
    // The state change is accomplished by communicating with the server.
        hasMore = (serverEnumeration != null &&
            serverEnumeration.hasMoreElements());
    }

    //--- public API ---------------------------------------------------------

    /**
     * Constructor for use by subtype internal to ODI.
     */
    public DatabaseRootEnumeration(Enumeration enumeration) {
        // The enumeration is bound to this transaction; nextName() refuses use under any other.
        txn = Transaction.current();
        serverEnumeration = enumeration;
        // The first answer is computed eagerly; a null enumeration counts as empty.
        setMore();
    }

    /**
     * Report the status of the enumerator.
     */
    public synchronized boolean hasMoreElements() {
        // Returns the cached answer without checking the transaction.
        return hasMore;
    }

    /**
     * Same as <code>nextName</code>
     */
    public Object nextElement() {
        return nextName();
    }

    /**
     * Return the name of the next root, and advance this enumerator.
     */
    public synchronized String nextName() {

        // The stale check comes first, so a stale enumerator throws StaleEnumeratorException even
        // when exhausted.
        if (Transaction.current() != txn) {
            throw new StaleEnumeratorException("DatabaseRootEnumeration");
        }

        if (! hasMore) {
            throw new NoSuchElementException("The " +
                "DatabaseRootEnumeration has no more database roots to" +
                " yield.");
        }

        String str = (String)serverEnumeration.nextElement();
        // The answer is refreshed after every element so hasMoreElements() stays current.
        setMore();
        return str;
    }
}
