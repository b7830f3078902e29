package com.zenvenix.tools;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  Collects object counts and total sizes per type name.
 */
public class Accumulator {
    /**
     * Holds one AccumulatorEntry per distinct type name, kept in insertion order until sort()
     * reorders it.
     */
    private Vector entries;
    public Accumulator() {
        entries = new Vector(101);
    }

    /**
     *  Resets this accumulator to start anew.
     */
    public void reset() {
        this.entries.removeAllElements();
    }

    /**
     *  Internal method used to create an entry the first time the accumulator is called or to
     *  add the supplied objectSize to an existing entry.
     */
    public void Accumulate(String typeName, int objectSize) {
        // The lookup is a linear scan, so each call costs time proportional to the number of
        // distinct names. typeName must not be null, because a stored null name makes later
        // lookups and sort throw NullPointerException.
        AccumulatorEntry e = null;
        Enumeration enumer =  entries.elements();
        while(enumer.hasMoreElements()) {
            AccumulatorEntry tempEntry = (AccumulatorEntry) enumer.nextElement();
            if (tempEntry.typeName.equals(typeName)) {
                e = tempEntry;
                break;
            }
        }
        if (e == null) {
            e = new AccumulatorEntry(typeName);
            entries.addElement(e);
        }
        e.Accumulate(objectSize);
    }

    Enumeration elements() {
        return entries.elements();
    }

    /**
     *  Provides a report of all the accumulated data.
     */
    public void dump(PrintStream s) {
        s.println();
        s.println("     Count    Total Bytes  Type");
        s.println("     =====    ===========  ====");
        //  Sort the list in alphabetical order before reporting.
        sort();
        // The sort above is done in place, so elements() keeps the sorted order after a dump.
        Enumeration enumer = elements();
        while(enumer.hasMoreElements()) {
            ((AccumulatorEntry) enumer.nextElement()).dump(s);
        }
    }

    /**
     *  Sorts the vector in order by the typeNames of the entries.
     */
    public void sort() {
        // Bubble sort that swaps adjacent entries when the later name is lower by
        // String.compareTo, which is case-sensitive. For example, "Zeta" sorts before "alpha".
        int n = entries.size();
        AccumulatorEntry n1t, n2t;
        int j;
        while (n>=0) {
            for (j=0;j<n-1; j++) {
                n1t = (AccumulatorEntry) entries.elementAt(j+1);
                n2t = (AccumulatorEntry) entries.elementAt(j);
                if (n1t.typeName.compareTo(n2t.typeName) < 0) {
                    entries.setElementAt(n2t,j+1);
                    entries.setElementAt(n1t,j);
                }
            }
            n--;
        }
    }

}
