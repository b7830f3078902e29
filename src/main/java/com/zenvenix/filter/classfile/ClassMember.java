package com.zenvenix.filter.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A field or method of a class: access flags, name, type descriptor and attributes. */
public abstract class ClassMember implements VMConstants {
    /**
     * Package-private so that subclasses can test flag bits directly.
     */
    int access;
    ConstUtf8 name;
    ConstUtf8 signature;
    AttributeVector attributes;

    ClassMember(int access, ConstUtf8 name, ConstUtf8 signature, AttributeVector attributes) {
        this.access = access;
        this.name = name;
        this.signature = signature;
        this.attributes = attributes;
    }

    ClassMember(DataInputStream in, ConstantPool pool) throws IOException {
        // Read in class-file order: access flags, name index, descriptor index, attributes; write
        // mirrors this order.
        access = in.readUnsignedShort();
        // A pool index that names anything but a Utf8 constant throws ClassCastException.
        name = (ConstUtf8) pool.constantAt(in.readUnsignedShort());
        signature = (ConstUtf8) pool.constantAt(in.readUnsignedShort());
        attributes = AttributeVector.read(in, pool);
    }

    public int access() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public ConstUtf8 name() {
        return name;
    }

    public ConstUtf8 signature() {
        return signature;
    }

    public AttributeVector attributes() {
        return attributes;
    }

    public boolean isStatic() {
        return (access & ACC_STATIC) != 0;
    }

    public boolean isFinal() {
        return (access & ACC_FINAL) != 0;
    }

    public boolean isPrivate() {
        return (access & ACC_PRIVATE) != 0;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeShort(access);
        // The indices must belong to the pool of the class being written.
        out.writeShort(name.index);
        out.writeShort(signature.index);
        attributes.write(out);
    }
}
