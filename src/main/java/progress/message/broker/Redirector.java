/*
 * Sends everything written to System.out and System.err into a file opened for appending, and lets
 * callers read that file back in chunks of lines. All access to the RandomAccessFile is
 * synchronized on the instance because reads move the shared file pointer. getLogExtract seeks to
 * the requested offset and, when done, seeks back to the end so the next write still appends.
 * truncate replaces the file with an empty one at the same path, and the static redirector field
 * holds the instance most recently constructed.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

/* ****************************************************************/
                                                                
final class  
Redirector
    extends java.io.OutputStream                                
{

    
    ///////////////////////////////////////////////////////////////
    //                                                           //
    //                     Internal state                        //
    //                                                           //
    ///////////////////////////////////////////////////////////////
    
    private static String
    LINE_SEPARATOR = System.getProperty("line.separator");
    
    private java.io.File
    file;
    
    private java.io.RandomAccessFile raf;


    ///////////////////////////////////////////////////////////////
    //                                                           //
    //                       Public API                          //
    //                                                           //
    ///////////////////////////////////////////////////////////////
    
    Redirector (java.io.File file)
        throws java.io.IOException
    {
    	// The file must be open before the streams are redirected, since any output after that
    	// point lands in write().
    	resetOutputStream (file);
    	
        // Link our System.out  and System.err to
        // point to this instance.
        
    	java.io.PrintStream ps = new java.io.PrintStream (this);
        System.setErr (ps);
	System.setOut (ps);
        
	redirector = this;
    }

    void resetOutputStream(java.io.File file) throws java.io.IOException {
        this.file = file;
        synchronized (this) {
            // Mode "rw" creates the file if it is absent; seeking to its length makes writes
            // append to the existing content.
            raf = new java.io.RandomAccessFile (this.file, "rw");
            raf.seek(raf.length());
        }
    }

    void truncate() throws java.io.IOException {
        java.io.File oldFile;
        String path;
        synchronized (this) {
            oldFile = file;
            path = oldFile.getPath();
            raf.close();
            oldFile.delete();
            // Opens a fresh, empty file at the same path; getLogExtract compares callers' hashes
            // against this new file object.
            resetOutputStream(new java.io.File(path));
            String msgf = prAccessor.getString("STR283");
            Object[] obj = new Object[] {new java.util.Date().toString()};
            // This line goes through System.out back into this instance; the lock is reentrant, so
            // the same thread can write while holding it.
            System.out.println(progress.message.resources.prMessageFormat.format("[" + msgf + "]\n", obj));
        }
    }
    
    LogExtract
    getLogExtract (int hash, 
		   long offset, 
		   int lines)
        throws java.io.IOException
    {
        LogExtract le;
        String     s;
        
        synchronized(this) {
            // A hash that differs from the current file object's, as after truncate, means the
            // offset belongs to an older file, so reading restarts at 0.
            if (hash != raf.hashCode()) offset = 0;
            raf.seek (offset);
            
            le         = new LogExtract();
            le.hash    = raf.hashCode();
            le.extract = "";
            le.more    = true;
            
            // Reads up to the given number of lines; at end of file readLine returns null and
            // nothing is appended, so fewer lines may come back.
            for (int i=0; i<lines; i++) {
                s = null;
                try {
                    s = raf.readLine();
                } catch(Exception e) {
                    //there was some kind of problem with reading the logfile
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                }
                if (s != null) le.extract += s + LINE_SEPARATOR;
            }
            // record where we got to
            le.offset = raf.getFilePointer();
            
            // work out if there is more: read one more byte and
            // catch the EOF exception if there is no more
            try {
                // Reading one byte only probes for more data; the pointer is moved back to the end
                // below anyway.
                raf.readByte();
            } catch (java.io.EOFException eofe) {
                le.more = false;
            }
            
            // Restores the append position so output written after this call is not placed at the
            // read offset.
            raf.seek (raf.length());
        }
        return le;
    }
    
    public void
    write (int b)
        throws java.io.IOException
    {
        synchronized (this) { raf.write( b); }
    }
    
    public void
    write (byte[] b)
        throws java.io.IOException
    {
        synchronized (this) { raf.write( b);}
    }
    
    public void 
    write (byte[] b, 
	   int offset, 
	   int length)
        throws java.io.IOException
    {
        synchronized (this) { raf.write(b, offset, length); }
    }
    
    /**
     * Nothing is buffered here; each write goes straight to the file.
     */
    public void
    flush ()
        throws java.io.IOException
    {
    }
    
    public void
    close ()
        throws java.io.IOException
    {
        synchronized (this) {   raf.close(); }
    }
    
    static Redirector redirector;
    
    /**
     * Result of getLogExtract: hash identifies the file object read, offset is where the next call
     * should resume, and more says whether data lies past it.
     */
    final class 
    LogExtract
    {
        int     hash;
        long    offset;
        String  extract;
        boolean more;
    }
    
}
