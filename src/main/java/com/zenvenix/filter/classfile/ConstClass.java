package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A class reference of the constant pool, by VM name such as "java/lang/String". */
public class ConstClass extends ConstBasic {
    private ConstUtf8 name;
    private int nameIndex;

    /**
     * For classes built in code; the name entry should already be in the pool.
     */
    public ConstClass(ConstUtf8 name) {
        this.name = name;
    }

    /**
     * For classes read from a file; name stays null until resolve.
     */
    ConstClass(int nameIndex) {
        this.nameIndex = nameIndex;
    }

    void resolve(ConstantPool pool) {
        if (name == null) {
            name = (ConstUtf8) pool.constantAt(nameIndex);
        }
    }

    public ConstUtf8 className() {
        return name;
    }

    public String asString() {
        return name.asString();
    }

    int tag() {
        return 7;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(7);
        out.writeShort(name.index);
    }

    /**
     * The letter prefix keeps a class apart from a UTF-8 entry with the same text.
     */
    String key() {
        return "C" + name.asString();
    }
}
