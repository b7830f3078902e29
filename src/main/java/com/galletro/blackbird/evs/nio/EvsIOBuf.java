/*
 * Wraps a direct ByteBuffer as a reusable I/O buffer that is also a list element, so it can be
 * chained in an EvsIOBufList. Every operation that discards the ByteBuffer mark (flip, clear,
 * rewind, compact, or moving position or limit below the mark) sets a fresh mark at the new
 * position, so rewindMark always finds a valid mark. The mark field mirrors that position so
 * setPos and setLimit can compare against it.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.IEvsIOBuf;

import java.nio.ByteBuffer;

public final class EvsIOBuf extends EvsListElement implements IEvsIOBuf {

    private ByteBuffer buf;
    private int mark;

    private EvsIOBuf(int size) {
        init(size);
    }

    /*
     * Initialize the IOBuf so that it can be reused
     */
    private void init(int size) {
        // Allocates a new buffer of the given capacity, so setSize drops all earlier contents and
        // the old position.
        buf = ByteBuffer.allocateDirect(size);
        buf.mark(); // Mark initial position as 0
        mark = getPos();
    }

    public static IEvsIOBuf create(int size) {
        EvsIOBuf iobuf = new EvsIOBuf(size);

        return iobuf;
    }

    /*
     * Package only methods below
     */
    final ByteBuffer getBuffer() {
        return buf;
    }

    // IEvsIOBuf interface methods below

    public final int write(byte[] bytes, int offset, int length) {
        // Copies only what fits: with 10 bytes remaining and length 25, 10 bytes are written and
        // 10 is returned; a full buffer returns 0.
        int written = Math.min(length, buf.remaining());

        buf.put(bytes, offset, written);
        return written;
    }

    public final int read(byte[] bytes, int offset, int length) {
        int read = Math.min(length, buf.remaining());

        buf.get(bytes, offset, read);
        return read;
    }

    public final IEvsIOBuf setPos(int pos) {
        buf.position(pos);
        // ByteBuffer.position drops its mark when the new position falls below it, so re-mark here
        // to keep rewindMark valid.
        if (getPos() < mark) {
            buf.mark();
            mark = getPos();
        }
        return this;
    }

    public final IEvsIOBuf setLimit(int limit) {
        buf.limit(limit);
        if (getPos() < mark) {
            buf.mark();
            mark = getPos();
        }
        return this;
    }

    public final IEvsIOBuf setSize(int size) {
        init(size);
        return this;
    }

    public final int getPos() {
        return buf.position();
    }

    public final int getLimit() {
        return buf.limit();
    }

    public final int getSize() {
        return buf.capacity();
    }

    public final IEvsIOBuf mark() {
        buf.mark();
        mark = getPos();
        return this;
    }

    public final IEvsIOBuf reset() {
        buf.clear();
        buf.mark();
        mark = getPos();
        return this;
    }

    public final IEvsIOBuf flip() {
        buf.flip();
        buf.mark();
        mark = getPos();
        return this;
    }

    public final IEvsIOBuf rewind() {
        buf.rewind();
        buf.mark();
        mark = getPos();
        return this;
    }

    public final IEvsIOBuf rewindMark() {
        buf.reset();
        return this;
    }

    public final IEvsIOBuf compact() {
        buf.compact();
        buf.mark();
        mark = getPos();
        return this;
    }

    public final IEvsIOBuf compact(IEvsIOBuf iob) {
        // Clears iob and marks it at 0, then fills it with this buffer's bytes from position to
        // limit while this buffer's own position stays unchanged; write truncates when iob has
        // less room.
        iob.reset();
        // Direct buffers have no backing array, so copy through a duplicate
        byte[] bytes = new byte[buf.remaining()];
        buf.duplicate().get(bytes);
        iob.write(bytes, 0, bytes.length);
        return iob;
    }
}
