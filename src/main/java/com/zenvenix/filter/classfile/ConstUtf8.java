package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A UTF-8 string of the constant pool. */
public class ConstUtf8 extends ConstBasic {
    private final String value;

    public ConstUtf8(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }

    int tag() {
        return 1;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(1);
        // writeUTF writes a u2 length and modified UTF-8, the form readUTF reads; past 65535
        // encoded bytes it throws UTFDataFormatException.
        out.writeUTF(value);
    }

    String key() {
        return "U" + value;
    }
}
