package com.zenvenix.filter.classfile;

/** A field reference of the constant pool. */
public class ConstFieldRef extends ConstBasicMemberRef {
    /**
     * Built in code from entries already in a pool.
     */
    public ConstFieldRef(ConstClass className, ConstNameAndType nameAndType) {
        super(className, nameAndType);
    }

    /**
     * Read from a file; resolve later swaps the indexes for entries.
     */
    ConstFieldRef(int classIndex, int nameAndTypeIndex) {
        super(classIndex, nameAndTypeIndex);
    }

    int tag() {
        return 9;
    }
}
