package progress.message.broker;

import java.io.IOException;

/**
 * The file under a recovery log stream: random access reads and writes, its length, and sync to
 * the disk.
 */
public interface ILogRandomAccessFile
{
    public void seek(long pos) throws IOException;

    public long length() throws IOException;

    /**
     * Unlike the other file operations, this declares no IOException.
     */
    public void setLength(long newLength);

    /**
     * Pushes what was written out to the disk.
     */
    public void sync() throws IOException;

    public void close() throws IOException;

    /**
     * Like the other read and write calls, declares NullPointerException for a null buffer. The
     * offset forms also declare IndexOutOfBoundsException.
     */
    public int readRAF(byte[] b) throws IOException, NullPointerException;

    public int readRAF(byte[] b, int off, int len) throws IOException, NullPointerException, IndexOutOfBoundsException;

    public void write(byte[] b) throws IOException, NullPointerException;

    public void write(byte[] b, int off, int len) throws IOException, NullPointerException, IndexOutOfBoundsException;
}
