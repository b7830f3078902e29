package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A name and type descriptor pair of the constant pool. */
public class ConstNameAndType extends ConstBasic {
    private ConstUtf8 name;
    private ConstUtf8 signature;
    private int nameIndex;
    private int signatureIndex;

    public ConstNameAndType(ConstUtf8 name, ConstUtf8 signature) {
        this.name = name;
        this.signature = signature;
    }

    /**
     * For entries read from a file: name and signature stay null until resolve.
     */
    ConstNameAndType(int nameIndex, int signatureIndex) {
        this.nameIndex = nameIndex;
        this.signatureIndex = signatureIndex;
    }

    /**
     * Both parts are looked up together, so name being set means signature is set too.
     */
    void resolve(ConstantPool pool) {
        if (name == null) {
            name = (ConstUtf8) pool.constantAt(nameIndex);
            signature = (ConstUtf8) pool.constantAt(signatureIndex);
        }
    }

    public ConstUtf8 name() {
        return name;
    }

    public ConstUtf8 signature() {
        return signature;
    }

    int tag() {
        return 12;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(12);
        out.writeShort(name.index);
        out.writeShort(signature.index);
    }

    /**
     * Built from the strings, not the slots, so equal pairs held in different UTF-8 slots give the
     * same key.
     */
    String key() {
        return "T" + name.asString() + " " + signature.asString();
    }
}
