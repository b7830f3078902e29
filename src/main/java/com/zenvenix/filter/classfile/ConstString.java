package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A String constant of the constant pool. */
public class ConstString extends ConstBasic {
    private ConstUtf8 value;
    private int valueIndex;

    /**
     * For strings built in code; the UTF-8 entry should already be in a pool.
     */
    public ConstString(ConstUtf8 value) {
        this.value = value;
    }

    /**
     * For strings read from a file; value stays null until resolve.
     */
    ConstString(int valueIndex) {
        this.valueIndex = valueIndex;
    }

    void resolve(ConstantPool pool) {
        if (value == null) {
            value = (ConstUtf8) pool.constantAt(valueIndex);
        }
    }

    public String asString() {
        return value.asString();
    }

    int tag() {
        return 8;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(8);
        out.writeShort(value.index);
    }

    /**
     * The "S" prefix keeps this apart from the UTF-8 entry it points at.
     */
    String key() {
        return "S" + value.asString();
    }
}
