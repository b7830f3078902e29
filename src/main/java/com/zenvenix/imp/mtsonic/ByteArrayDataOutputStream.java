/*
 * A DataOutputStream whose bytes are written to a reusable in-memory buffer that callers can read
 * directly and clear with reset.
 */
package com.zenvenix.imp.mtsonic;

import java.io.DataOutputStream;

public class ByteArrayDataOutputStream extends DataOutputStream {
    private ByteArrayOutputStream byteStream;

    static class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
        ByteArrayOutputStream(int size) {
            super(size);
        }
        
        /**
         * Returns the backing array itself, whose length may exceed the bytes written.
         */
        final byte[] getBytes() {
            return buf;
        }
    }

    public ByteArrayDataOutputStream(int size) {
        super(new ByteArrayOutputStream(size));
        byteStream = (ByteArrayOutputStream) out;
    }

    public void reset() {
        byteStream.reset();
        // Clears DataOutputStream's own count so size() restarts at zero along with the buffer.
        written = 0;
    }

    public byte[] getBytes() {
        return byteStream.getBytes();
    }
        
}
