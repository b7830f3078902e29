package com.zenvenix.filter.classfile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A class file held in memory: read from bytes, changed, and written again.
 *
 * Classes made here, and read classes whose code was read, are written in format version 49,
 * whose verifier infers types itself, since the stack maps of later versions are not kept. A read
 * class that uses invokedynamic or other constants of later versions keeps its version.
 */
public class ClassFile implements VMConstants {
    private static final int MAGIC = 0xCAFEBABE;
    /** The format version written. */
    public static final int WRITE_MAJOR = 49;

    private int minorVersion = 0;
    /**
     * New classes get version 49.0.
     */
    private int majorVersion = WRITE_MAJOR;
    private final ConstantPool pool;
    private int access = ACC_PUBLIC | ACC_SUPER;
    private ConstClass thisClass;
    private ConstClass superClass;
    private final Vector interfaces = new Vector();
    private final Vector fields = new Vector();
    private final Vector methods = new Vector();
    private final AttributeVector attributes;

    /** A new class, given VM names such as "a/b/C" and "java/lang/Object". */
    public ClassFile(String className, String superClassName) {
        pool = new ConstantPool();
        thisClass = pool.addClass(className);
        superClass = pool.addClass(superClassName);
        attributes = new AttributeVector();
    }

    /** Reads a class file. */
    public ClassFile(DataInputStream in) throws IOException {
        // A wrong first word throws ClassFormatError, which FilterEnv.lookupClass reports as an
        // error.
        if (in.readInt() != MAGIC) {
            throw new ClassFormatError("Not a class file");
        }
        minorVersion = in.readUnsignedShort();
        majorVersion = in.readUnsignedShort();
        pool = new ConstantPool(in);
        access = in.readUnsignedShort();
        thisClass = (ConstClass) pool.constantAt(in.readUnsignedShort());
        int superIndex = in.readUnsignedShort();
        // Index 0 means no superclass, as for java/lang/Object; write turns null back into 0.
        superClass = superIndex == 0 ? null : (ConstClass) pool.constantAt(superIndex);
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            interfaces.addElement(pool.constantAt(in.readUnsignedShort()));
        }
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            fields.addElement(new ClassField(in, pool));
        }
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            methods.addElement(new ClassMethod(in, pool));
        }
        attributes = AttributeVector.read(in, pool);
        // Example: a version 52 class with no later constants is written as 49.0; one with them
        // stays 52 and keeps its offset attributes.
        if (!usesLaterConstants()) {
            minorVersion = 0;
            majorVersion = Math.min(majorVersion, WRITE_MAJOR);
        }
    }

    private boolean usesLaterConstants() {
        // Slot 0 of the pool is unused, so the scan starts at 1; instanceof is false for any empty
        // slot.
        for (int i = 1; i < pool.nEntries(); i++) {
            if (pool.constantAt(i) instanceof ConstOther) {
                return true;
            }
        }
        return false;
    }

    public ConstantPool pool() {
        return pool;
    }

    public ConstClass className() {
        return thisClass;
    }

    public ConstClass superName() {
        return superClass;
    }

    public void setSuperName(ConstClass superClass) {
        this.superClass = superClass;
    }

    public int access() {
        return access;
    }

    public void setAccessFlags(int access) {
        this.access = access;
    }

    public boolean isInterface() {
        return (access & ACC_INTERFACE) != 0;
    }

    public int majorVersion() {
        return majorVersion;
    }

    /** ConstClass entries. */
    public Vector interfaces() {
        return interfaces;
    }

    public void addInterface(ConstClass c) {
        // Adding an equal constant a second time has no effect.
        if (!interfaces.contains(c)) {
            interfaces.addElement(c);
        }
    }

    /** ClassField entries. */
    public Vector fields() {
        return fields;
    }

    public void addField(ClassField f) {
        fields.addElement(f);
    }

    public ClassField findField(String name) {
        for (int i = 0; i < fields.size(); i++) {
            ClassField f = (ClassField) fields.elementAt(i);
            // Fields are found by name alone; the first match wins.
            if (f.name().asString().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /** ClassMethod entries. */
    public Vector methods() {
        return methods;
    }

    public void addMethod(ClassMethod m) {
        methods.addElement(m);
    }

    /** The method with the given name and descriptor, or null. */
    public ClassMethod findMethod(String name, String signature) {
        for (int i = 0; i < methods.size(); i++) {
            ClassMethod m = (ClassMethod) methods.elementAt(i);
            if (m.name().asString().equals(name) && m.signature().asString().equals(signature)) {
                return m;
            }
        }
        return null;
    }

    public AttributeVector attributes() {
        return attributes;
    }

    public byte[] getBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    public void write(DataOutputStream out) throws IOException {
        // The members go to a buffer first, so that the pool is written complete.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        b.writeShort(access);
        // These indices refer to the pool written afterwards, so every constant used must already
        // be in it.
        b.writeShort(thisClass.index);
        b.writeShort(superClass == null ? 0 : superClass.index);
        b.writeShort(interfaces.size());
        for (int i = 0; i < interfaces.size(); i++) {
            b.writeShort(((ConstClass) interfaces.elementAt(i)).index);
        }
        b.writeShort(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            ((ClassField) fields.elementAt(i)).write(b);
        }
        b.writeShort(methods.size());
        for (int i = 0; i < methods.size(); i++) {
            CodeAttribute code = ((ClassMethod) methods.elementAt(i)).codeAttribute();
            if (code != null) {
                // Set on every write, since the version decides it: only above 49 are line,
                // variable and stack-map tables written.
                code.keepOffsetAttributes = majorVersion > WRITE_MAJOR;
            }
            ((ClassMethod) methods.elementAt(i)).write(b);
        }
        attributes.write(b);
        b.flush();
        out.writeInt(MAGIC);
        out.writeShort(minorVersion);
        out.writeShort(majorVersion);
        pool.write(out);
        body.writeTo(out);
        out.flush();
    }

    public void print(PrintStream out) {
        // A class with no superclass prints "-".
        out.println("class " + thisClass.asString() + " extends "
                + (superClass == null ? "-" : superClass.asString()));
        for (int i = 0; i < fields.size(); i++) {
            ClassField f = (ClassField) fields.elementAt(i);
            out.println("  field " + f.name().asString() + " " + f.signature().asString());
        }
        for (int i = 0; i < methods.size(); i++) {
            ClassMethod m = (ClassMethod) methods.elementAt(i);
            out.println("  method " + m.name().asString() + m.signature().asString());
            CodeAttribute code = m.codeAttribute();
            if (code != null) {
                code.print(out);
            }
        }
    }
}
