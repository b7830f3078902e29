/*
 * Walks a fixed array of segment ids and yields each segment the database can still find, skipping
 * ids whose lookup throws SegmentNotFoundException. Use is bound to the transaction current at
 * construction. hasMoreElements locates and caches the next segment in seg, and nextSegment
 * returns that cached segment and moves past it.
 */
package com.zenvenix.imp;

import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.StaleEnumeratorException;

import java.util.NoSuchElementException;

public class DatabaseSegmentEnumeration extends com.zenvenix.DatabaseSegmentEnumeration {

    private ObjectManager om;
    private Database      database;
    private int[]         segids;
    /**
     * Index into segids of the next id to try; it moves past missing ids and past each returned
     * segment.
     */
    private int           current = 0;
    private Transaction   txn;
    private com.zenvenix.Segment seg;

    public DatabaseSegmentEnumeration(ObjectManager om, Database database, int[] segids) {
        // Saved so hasMoreElements can throw StaleEnumeratorException under any other transaction.
        this.txn      = (Transaction) Transaction.current();
        this.om       = om;
        this.database = database;
        this.segids   = segids;
    }

    public boolean hasMoreElements() {
        synchronized(om.checkCurrent()) {
            if (Transaction.current() != txn) {
                throw new StaleEnumeratorException ("DatabaseSegmentEnumeration");
            }
            // current only moves on a missing id, so repeated calls without nextSegment fetch the
            // same segment again.
            while (current < segids.length) {
                try {
                    seg = database.getSegment (segids[current]);
                    return true;
                } catch (SegmentNotFoundException ex) {
                    current++;
                }
            }
            return false;
        }
    }

    public java.lang.Object nextElement () {
        return nextSegment();
    }

    public com.zenvenix.Segment nextSegment() {
        if (hasMoreElements()) {
            // Step past the segment that hasMoreElements just cached in seg.
            current++;
            return seg;
        } else {
            throw new NoSuchElementException ("No more segments.");
        }
    }

}
