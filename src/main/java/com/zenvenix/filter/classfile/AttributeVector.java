package com.zenvenix.filter.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/** The attributes of a class, field, method or code. */
public class AttributeVector {
    private final Vector attributes = new Vector();

    public AttributeVector() {
    }

    public void addElement(ClassAttribute a) {
        attributes.addElement(a);
    }

    public void removeElement(ClassAttribute a) {
        attributes.removeElement(a);
    }

    public Enumeration elements() {
        return attributes.elements();
    }

    public int size() {
        return attributes.size();
    }

    /** The first attribute with the given name, or null. */
    public ClassAttribute findAttribute(String name) {
        // The first match wins; a later attribute of the same name is never returned.
        for (int i = 0; i < attributes.size(); i++) {
            ClassAttribute a = (ClassAttribute) attributes.elementAt(i);
            if (a.attrName().asString().equals(name)) {
                return a;
            }
        }
        return null;
    }

    static AttributeVector read(DataInputStream in, ConstantPool pool) throws IOException {
        AttributeVector v = new AttributeVector();
        // The count is unsigned 16-bit; zero gives an empty vector.
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            v.addElement(ClassAttribute.read(in, pool));
        }
        return v;
    }

    void write(DataOutputStream out) throws IOException {
        // writeShort keeps only the low 16 bits of the count.
        out.writeShort(attributes.size());
        for (int i = 0; i < attributes.size(); i++) {
            ((ClassAttribute) attributes.elementAt(i)).write(out);
        }
    }
}
