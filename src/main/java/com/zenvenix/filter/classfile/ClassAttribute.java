package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute of a class, field, method or code. Attributes this library does not look into
 * keep their bytes.
 */
public abstract class ClassAttribute {
    private final ConstUtf8 name;

    protected ClassAttribute(ConstUtf8 name) {
        this.name = name;
    }

    public ConstUtf8 attrName() {
        return name;
    }

    /** Writes the attribute's body, without its name and length. */
    abstract void writeBody(DataOutputStream out) throws IOException;

    void write(DataOutputStream out) throws IOException {
        // The body is buffered so that its length, which precedes it, is known.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        writeBody(body);
        body.flush();
        // name.index must belong to the pool being written.
        out.writeShort(name.index);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }

    static ClassAttribute read(DataInputStream in, ConstantPool pool) throws IOException {
        // Throws ClassCastException if the index names a constant other than Utf8.
        ConstUtf8 name = (ConstUtf8) pool.constantAt(in.readUnsignedShort());
        // The length is used only for unknown attributes; known ones are read field by field.
        int length = in.readInt();
        String n = name.asString();
        if (n.equals("Code")) {
            return CodeAttribute.read(name, in, pool);
        }
        if (n.equals("SourceFile")) {
            return new SourceFileAttribute(name, (ConstUtf8) pool.constantAt(in.readUnsignedShort()));
        }
        if (n.equals("Exceptions")) {
            ExceptionsAttribute a = new ExceptionsAttribute(name);
            for (int i = in.readUnsignedShort(); i > 0; i--) {
                a.add((ConstClass) pool.constantAt(in.readUnsignedShort()));
            }
            return a;
        }
        // Other attributes keep their bytes as read, so they are written back unchanged.
        byte[] b = new byte[length];
        in.readFully(b);
        return new GenericAttribute(name, b);
    }
}
