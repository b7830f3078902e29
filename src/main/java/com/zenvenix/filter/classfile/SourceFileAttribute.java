package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** The name of the source file of a class. */
public class SourceFileAttribute extends ClassAttribute {
    private final ConstUtf8 fileName;

    public SourceFileAttribute(ConstUtf8 name, ConstUtf8 fileName) {
        super(name);
        this.fileName = fileName;
    }

    public ConstUtf8 fileName() {
        return fileName;
    }

    /**
     * The body is only the two-byte pool index of the file name, so fileName must already have its
     * index when this is written.
     */
    void writeBody(DataOutputStream out) throws IOException {
        out.writeShort(fileName.index);
    }
}
