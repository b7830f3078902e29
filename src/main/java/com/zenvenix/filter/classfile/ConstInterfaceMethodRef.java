package com.zenvenix.filter.classfile;

/** A interface method reference of the constant pool. */
public class ConstInterfaceMethodRef extends ConstBasicMemberRef {
    /**
     * Built in code from entries already in a pool.
     */
    public ConstInterfaceMethodRef(ConstClass className, ConstNameAndType nameAndType) {
        super(className, nameAndType);
    }

    /**
     * Read from a file; holds raw indexes until the pool resolves the entry.
     */
    ConstInterfaceMethodRef(int classIndex, int nameAndTypeIndex) {
        super(classIndex, nameAndTypeIndex);
    }

    int tag() {
        return 11;
    }
}
