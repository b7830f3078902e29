package com.zenvenix.filter.classfile;

import java.util.Vector;

/** The exception handlers of a method's code, in the order they are tried. */
public class ExceptionTable {
    /**
     * Order matters: the first range that covers the instruction and matches wins.
     */
    final Vector ranges = new Vector();

    public ExceptionTable() {
    }

    /**
     * Appends, so inner handlers must be added before the ones that enclose them.
     */
    public void addElement(ExceptionRange range) {
        ranges.addElement(range);
    }

    public int size() {
        return ranges.size();
    }

    public ExceptionRange elementAt(int i) {
        return (ExceptionRange) ranges.elementAt(i);
    }
}
