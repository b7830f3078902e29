package com.bradetec.mtstorage.impl;

import java.io.IOException;

interface INoteWriter {
    /**
     * Write data to the stream.
     * 
     * @param buffer
     *            the byte buffer to be written
     * @param offset
     *            start position that the write occurs
     * @param length
     *            how many byte need to write to the stream
     * @throws java.io.IOException
     */
    void write(byte[] buffer, int offset, int length) throws IOException;

    /**
     * Write data to the stream.
     * 
     * @param b
     *            the byte to be written
     * @throws java.io.IOException
     */
    void write(byte b) throws IOException;
}
