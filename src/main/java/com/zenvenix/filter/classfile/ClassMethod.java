package com.zenvenix.filter.classfile;

import java.io.DataInputStream;
import java.io.IOException;

/** A method of a class. */
public class ClassMethod extends ClassMember {
    public ClassMethod(int access, ConstUtf8 name, ConstUtf8 signature, AttributeVector attributes) {
        super(access, name, signature, attributes);
    }

    ClassMethod(DataInputStream in, ConstantPool pool) throws IOException {
        super(in, pool);
    }

    /** The code of the method, or null for an abstract or native method. */
    public CodeAttribute codeAttribute() {
        // Read code is always a CodeAttribute, since ClassAttribute.read parses "Code"; the first
        // one found is returned.
        return (CodeAttribute) attributes.findAttribute("Code");
    }

    public boolean isAbstract() {
        return (access & ACC_ABSTRACT) != 0;
    }
}
