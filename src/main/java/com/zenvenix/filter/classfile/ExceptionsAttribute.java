package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** The checked exceptions a method declares. */
public class ExceptionsAttribute extends ClassAttribute {
    private final Vector exceptions = new Vector();

    /**
     * For reading; entries are added one at a time with add.
     */
    ExceptionsAttribute(ConstUtf8 name) {
        super(name);
    }

    public ExceptionsAttribute(ConstUtf8 name, ConstClass exception) {
        super(name);
        exceptions.addElement(exception);
    }

    /**
     * Duplicates are kept and written as many times as added.
     */
    void add(ConstClass exception) {
        exceptions.addElement(exception);
    }

    public Vector exceptions() {
        return exceptions;
    }

    /**
     * Writes the count, then each class's pool index, so every class must already be in the pool
     * written with it.
     */
    void writeBody(DataOutputStream out) throws IOException {
        out.writeShort(exceptions.size());
        for (int i = 0; i < exceptions.size(); i++) {
            out.writeShort(((ConstClass) exceptions.elementAt(i)).index);
        }
    }
}
