package com.zenvenix.filter.classfile;

import java.io.DataInputStream;
import java.io.IOException;

/** A field of a class. */
public class ClassField extends ClassMember {
    public ClassField(int access, ConstUtf8 name, ConstUtf8 signature, AttributeVector attributes) {
        super(access, name, signature, attributes);
    }

    /**
     * Reads access, name, descriptor and attributes from the member entry.
     */
    ClassField(DataInputStream in, ConstantPool pool) throws IOException {
        super(in, pool);
    }

    public boolean isTransient() {
        return (access & ACC_TRANSIENT) != 0;
    }
}
