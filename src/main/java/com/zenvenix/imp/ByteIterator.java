/*
 * Abstract forward-only cursor over bytes; callers should check hasNext before each next.
 */
package com.zenvenix.imp;

public abstract class ByteIterator {

    public abstract boolean hasNext();

    public abstract byte next();
}
