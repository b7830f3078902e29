/*
 * A mutable triple naming a byte array plus an offset and length within it; toString prints the
 * array reference, not its contents.
 */
package com.bradetec.mtstorage.impl;

class BTreeBufferRange {
    byte[] m_buffer;
    int m_offset;
    int m_length;

    BTreeBufferRange() {
    }
    
    BTreeBufferRange(byte[] buffer, int offset, int length) {
    	m_buffer = buffer;
    	m_offset = offset;
    	m_length = length;
    }

    public String toString() {
        return new String(" buffer "+m_buffer+" length "+m_length+" offset "+m_offset);
    }
}
