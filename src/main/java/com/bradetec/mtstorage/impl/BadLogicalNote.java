/*
 * A logical note that carries nothing but its type byte: writeNote emits that one byte and returns
 * 1, and both initNote forms only clear m_start.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BadLogicalNote extends LogicalNote
{
    static final byte NOTE_TYPE = 59;

    byte getType()
    { return NOTE_TYPE; }

    public int writeNote( INoteWriter logger ) throws IOException
    {
        logger.write( getType() );
        return 1;
    }

    public void initNote( byte[] buffer, int offset )
    {
        m_start = false;
    }

    void initNote( )
    {
        m_start = false;
    }

    public String toString( )
    {
        return getClass().getName();
    }
}
