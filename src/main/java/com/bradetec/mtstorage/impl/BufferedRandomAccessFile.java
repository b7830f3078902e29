/*
 * Wraps a RandomAccessFile with a single write-back buffer that covers one contiguous file range
 * starting at m_bufferPosition. Writes that continue or overwrite inside that range are collected
 * in memory. Any other write first flushes the range to the file and re-bases the buffer at the
 * current position. Reads come from the buffer only when fully covered by buffered bytes,
 * otherwise from the file. close and sync flush the buffer first.
 */
package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

final class BufferedRandomAccessFile
{
    private RandomAccessFile m_file;
    private byte[] m_buffer;
    long m_position;
    int m_bufferContentSize;
    long m_bufferPosition;

    /**
     * Writes 10-byte records to "log_test", and on even steps seeks back to rewrite the record
     * just written, then reads all records back in reverse order.
     */
    public static void main( String[] args ) throws Exception
    {
        int SIZE = 10;
        byte[] buffer = new byte[SIZE];
        BufferedRandomAccessFile file = new BufferedRandomAccessFile( new File( "log_test" ), "rw", SIZE );
        for ( int n = 0; n < 30; n++ )
        {
            buffer[0] = (byte) n;
            if ( (n % 2) == 0  )
            {
                file.write( buffer );
                file.seek( n * SIZE );
            }
            buffer[SIZE - 1] = (byte) n;
            file.write( buffer );
        }
        for ( int n = 29; n >= 0; n-- )
        {
            file.seek( n * SIZE );
            file.read( buffer );
        }
        file.close();
    }

    BufferedRandomAccessFile( File file, String mode, int bufferSize ) throws FileNotFoundException, IOException
    {
        m_file = new RandomAccessFile( file, mode );
        // In mode "r" no buffer exists, so write must not be called on such an instance.
        if ( mode.equals( "r" ) )
            m_buffer = null;
        else
            m_buffer = new byte[bufferSize];
        m_bufferContentSize = 0;
        m_position = 0;
        // The empty buffer starts at the end of the file; a first write elsewhere fails the range
        // test and re-bases it.
        m_bufferPosition = m_file.length();
    }

    /**
     * Counts buffered bytes that may extend past the end of the file on disk.
     */
    long length() throws IOException
    { return MAX( m_file.length(), m_bufferPosition + m_bufferContentSize ); }

    /**
     * With buffered data pending, only m_position moves; the next write decides whether the buffer
     * must be flushed.
     */
    void seek( long pos ) throws IOException
    {
        m_position = pos;
        if ( m_bufferContentSize == 0 )
            m_bufferPosition = m_position;
    }

    void write( byte[] buffer ) throws IOException
    {
        // Flushes when the write starts before the buffer, would leave a gap after its content, or
        // lies at or past its capacity. Example: buffer at 100 holding 4 bytes with capacity 10; a
        // write at 104 appends, one at 106 leaves a gap and one at 110 is past capacity.
        if ( m_position < m_bufferPosition || m_position > m_bufferPosition + m_bufferContentSize
            || m_position >= m_bufferPosition + m_buffer.length )
            writeBuffer();

        int offsetInBuffer = (int) (m_position - m_bufferPosition);
        System.arraycopy( buffer, 0, m_buffer, offsetInBuffer, buffer.length );
        // Taking the maximum keeps the content length when an earlier part of the buffer is
        // overwritten.
        m_bufferContentSize = (int) MAX( offsetInBuffer + buffer.length, m_bufferContentSize );
        m_position += buffer.length;
    }

    void read( byte[] buffer ) throws IOException
    {
        // The buffer is used only if the whole requested range lies inside its content; otherwise
        // the file is read directly and the buffer is not flushed.
        if ( m_position >= m_bufferPosition && m_position  + buffer.length <= m_bufferPosition + m_bufferContentSize )
        {
            int offsetInBuffer = (int) (m_position - m_bufferPosition);
            System.arraycopy( m_buffer, offsetInBuffer, buffer, 0, buffer.length );
            m_position += buffer.length;
        }
        else
        {
            if ( m_file.getFilePointer() != m_position )
                m_file.seek( m_position );
            m_file.read( buffer );
            m_position += buffer.length;
        }
    }

    void close() throws IOException
    {
        writeBuffer();
        m_file.close();
        m_buffer = null;
    }

    void sync( boolean flushMetadata ) throws IOException
    {
        writeBuffer();
        if ( flushMetadata )
            m_file.getFD().sync();
    }

    /**
     * Writes the pending bytes at their own file position, empties the buffer and re-bases it at
     * m_position, so the next write starts a new range there.
     */
    private void writeBuffer() throws IOException
    {
        if ( m_bufferContentSize > 0 )
        {
            if ( m_file.getFilePointer() != m_bufferPosition )
                m_file.seek( m_bufferPosition );
            m_file.write( m_buffer, 0, m_bufferContentSize );
            m_bufferContentSize = 0;
        }
        m_bufferPosition = m_position;
    }

    private static long MAX( long left, long right )
    { return left > right ? left : right; }
}
