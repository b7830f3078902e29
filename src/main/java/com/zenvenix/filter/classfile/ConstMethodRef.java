package com.zenvenix.filter.classfile;

/** A method reference of the constant pool. */
public class ConstMethodRef extends ConstBasicMemberRef {
    /**
     * Built in code from entries already in a pool.
     */
    public ConstMethodRef(ConstClass className, ConstNameAndType nameAndType) {
        super(className, nameAndType);
    }

    /**
     * Read from a file; resolve later replaces these indexes.
     */
    ConstMethodRef(int classIndex, int nameAndTypeIndex) {
        super(classIndex, nameAndTypeIndex);
    }

    int tag() {
        return 10;
    }
}
