/*
 * Gives an ILogRandomAccessFile whose open, seek, length, read, write and close calls go to native
 * methods in a library loaded when the class initializes. The constructor opens the file and keeps
 * the returned int handle, which every I/O method except setLength and sync passes to native code.
 * Read and write check the requested array range in Java before the native call.
 */
package progress.message.broker;

import java.io.File;
import java.io.IOException;

/**
 * JNI wrapper exposing RandomAccessFile-style methods that are backed by
 * native IO.
 */
public class NativeRandomAccessFile implements ILogRandomAccessFile
{
    /**
     * Opaque handle to the natively opened file
     */
    private int m_fileHandle;


	static
	{
		// Runs once at class initialization; if the library cannot be found, loading the class
		// fails with UnsatisfiedLinkError before any file is opened.
		System.loadLibrary("NativeRandomAccessFile");		
	}
    
    /**
     * Open an actual file here
     */
    public NativeRandomAccessFile(String name, String mode) throws IOException, IllegalArgumentException
    {
        // Only the exact strings "r" and "rw" pass; "rws", for example, is rejected before any
        // native call.
        boolean rw = mode.equals("rw");        
        if (!(mode.equals("r") || rw))
            throw new IllegalArgumentException("mode must be r or rw");
        m_fileHandle = open(name, rw);
    }

    /**
     * NativeRandomAccessFile constructor.
     * @param file java.io.File
     * @param mode java.lang.String
     */
    public NativeRandomAccessFile(File file, String mode) throws SecurityException, IOException, IllegalArgumentException {
        this(file.getPath(), mode);
    }    
    
    public void seek(long pos) throws IOException
    {
        nativeSeek(m_fileHandle, pos);
    }
    
    public long length()  throws IOException
    {
        return nativeLength(m_fileHandle);
    }

	public void setLength(long newLength) {
	    // do nothing
	}

    public void sync() throws IOException  
    {
        // no-op
    }
    
    public void close() throws IOException
    {
        nativeClose(m_fileHandle);
    }

    public int readRAF(byte[] b) throws IOException, NullPointerException
    {
        return readRAF(b, 0, b.length);
    }
    
    public int readRAF(byte[] b, int off, int len) throws IOException, NullPointerException, IndexOutOfBoundsException
    {
        // Rejects a negative offset or a range past the array end, e.g. off 8 and len 4 on a
        // 10-byte array, since 8 + 4 = 12 exceeds 10.
        if (off < 0 || off + len > b.length)
            throw new IndexOutOfBoundsException();
        if (b == null)
            throw new NullPointerException();
        // Returns the count reported by the native read unchanged.
        return nativeRead(m_fileHandle, len, b, off, len);
    }

    public void write(byte[] b) throws IOException, NullPointerException
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException, NullPointerException, IndexOutOfBoundsException
    {
        // Same range check as readRAF, done before the native write.
        if (off < 0 || off + len > b.length)
            throw new IndexOutOfBoundsException();
        if (b == null)
            throw new NullPointerException();
        nativeWrite(m_fileHandle, len, b, off, len);
    }
    
    /*
     * Private native Methods
     */
    private native int open(String name, boolean readWrite) throws IOException;
    private native void nativeSeek(int fd, long pos) throws IOException;
    private native void nativeClose(int fd) throws IOException;
    private native int nativeRead(int fd, int count, byte[] b, int offset, int length) throws IOException;
    private native void nativeWrite(int fd, int count, byte[] b, int offset, int length) throws IOException;
    public native long nativeLength(int fd) throws IOException;
}
