/*
 * Buffered input stream that exposes its internal buffer, read position and filled count, and can
 * write them into a debugging dump.
 */
package progress.message.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

public final class ExtendedBufferedInputStream extends BufferedInputStream 
    implements IDumpable
{
    public ExtendedBufferedInputStream(InputStream in,int size)
    {
        super(in,size);
    }

    public ExtendedBufferedInputStream(InputStream in)
    {
        super(in);
    }

    public byte[] getBuffer()
    {
        return buf;
    }
    
    /**
     * Returns count, the number of valid bytes in the buffer, not its capacity, so it equals
     * getCount().
     */
    public int getBufferSize()
    {
        return count;
    }

    public int getPos()
    {
        return pos;
    }

    public int getCount()
    {
        return count;
    }

    public final void dump(StringBuffer buf)
    {
        buf.append("Dump of ExtendedBufferedInputStream" + 
                   " pos: " + pos +
                   ", count: " + count + "\n");
        // The whole buffer array is passed to Hex.dumpString, including bytes past count.
        buf.append(Hex.dumpString(this.buf) + "\n");
    }
}
