package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry of a constant pool. Entries refer to each other as objects; the index of an entry is
 * set when it enters a pool.
 */
public abstract class ConstBasic {
    /**
     * Set by the pool when the entry enters it; 0 until then, so an entry must be in a pool before
     * anything writes its index.
     */
    int index;

    /** Position of this entry in its pool. */
    public int getIndex() {
        return index;
    }

    /**
     * The tag byte that starts the entry's encoding in the file.
     */
    abstract int tag();

    /** Entries that take two slots (long and double). */
    boolean isWide() {
        return false;
    }

    /** Replaces the indexes read from the file with the entries they name. */
    void resolve(ConstantPool pool) {
    }

    abstract void write(DataOutputStream out) throws IOException;

    /** The key by which the pool finds an equal entry. */
    abstract String key();

    public String toString() {
        return key();
    }
}
