/*
 * Contract for a network link built on an NIO selectable channel. A link is passive or active by
 * type; it connects, accepts peer links, reads into one buffer and writes a gathered run of
 * buffers, and it reports statistics. Writes take a WriteBufferArray, so the buffers used can
 * start partway through an array.
 */
package com.galletro.blackbird.nwlink;

import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;

public interface INwLink {
    public static final int LINK_TYPE_PASSIVE = 0;
    public static final int LINK_TYPE_ACTIVE = 1;
    
    public int getType();
    public SelectableChannel getChannel();
    public SelectableChannel getServerChannel();
    
    public INwLinkStatistics getStatistics();

    public boolean connect() throws ENwLinkException;

    public INwLink accept() throws ENwLinkException;
    public int read(ByteBuffer bb) throws ENwLinkException;
    public long write(WriteBufferArray twoDimByteBuffArr) throws ENwLinkException;
    public void close() throws ENwLinkException;
    
    // Buffers to write, taken from the array starting at offset
    public static class WriteBufferArray {
        /**
         * With no arguments the array is null and the offset is zero, so the caller must fill in
         * the array before it writes.
         */
        public WriteBufferArray() { this(null, 0); }
        public WriteBufferArray(ByteBuffer[] theArray, int theOffset) { array = theArray;  offset = theOffset;  }
        public ByteBuffer[] array;
        public int offset;
    }
}
