package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** An attribute kept as the bytes that were read. */
public class GenericAttribute extends ClassAttribute {
    private final byte[] value;

    /**
     * The bytes are kept as given and not copied here.
     */
    public GenericAttribute(ConstUtf8 name, byte[] value) {
        super(name);
        this.value = value;
    }

    public byte[] value() {
        return value;
    }

    /**
     * Written unchanged; any pool indexes in it stay valid because read entries keep their slots.
     */
    void writeBody(DataOutputStream out) throws IOException {
        out.write(value);
    }
}
