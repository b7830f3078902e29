package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry kept as read: method handles and types, dynamic constants, modules and packages. Its
 * bytes hold pool indexes, which stay valid because a pool keeps the order of the entries it
 * read.
 */
public class ConstOther extends ConstBasic {
    private final int tag;
    private final byte[] body;

    /**
     * body is the bytes after the tag, written back unchanged, so any indexes in it are never
     * renumbered.
     */
    ConstOther(int tag, byte[] body) {
        this.tag = tag;
        this.body = body;
    }

    int tag() {
        return tag;
    }

    /**
     * The body goes out byte for byte; nothing in it is resolved or rewritten.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeByte(tag);
        out.write(body);
    }

    String key() {
        // Never shared: each read entry keeps its own slot.
        return "O" + System.identityHashCode(this);
    }
}
