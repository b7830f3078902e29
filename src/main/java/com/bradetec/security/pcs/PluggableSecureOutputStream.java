package com.bradetec.security.pcs;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;

public final class PluggableSecureOutputStream extends OutputStream
implements ISecureOutputStream {
    private OutputStream m_os;
    private PluggableMessageProtection m_mp;
    private byte[] m_key = null;
    
    /**
     * Leaves the stream and protection null, so initSecureOutputStream must run before any write.
     */
    public PluggableSecureOutputStream() {
    }    
    
    public PluggableSecureOutputStream(OutputStream os, IMessageProtection mp) {
        initSecureOutputStream(os, mp, null);
    }
    
    /**
     * Protection output still held back is written only here; close() does not do it.
     */
    public void doFinal() throws IOException {
        byte[] flush = m_mp.doFinal();
        if (flush != null) {
            m_os.write(flush);
        }
    }
    
    public IMessageProtection getMessageProtection() {
        return m_mp;
    }
    
    public OutputStream getOutputStream()  {
        // Returning this makes every write pass through the protection.
        return this;
    }
    
    public void initSecureOutputStream(OutputStream os, IMessageProtection mp,
    byte[] key)  {
        m_os = os;
        // Callers must pass a PluggableMessageProtection, or this cast throws ClassCastException;
        // the key argument is ignored here.
        m_mp = (PluggableMessageProtection) mp;
    }
    
    public void setMessageKey(byte[] key) {
        m_key = key;
    }
    
    public void useSessionKey() {
        if (m_key != null) {
            m_key = null;
        }
    }
    
    //////////////////////////
    // OutputStream Overrides    
    public void close() throws IOException {
        flush();
        m_os.close();
    }
    
    public void flush() throws IOException {
        m_os.flush();
    }
    
    public synchronized void write(byte[] buf, int off, int len)
    throws IOException {
        byte[] output = m_mp.update(buf, off, len);
        // A null result means update had nothing to emit yet.
        if (output != null) {
            m_os.write(output);
        }
    }
    
    public synchronized void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }
    
    public synchronized void write(int b) throws IOException {
        byte[] buf = new byte[1];
        // Only the low eight bits of b are kept.
        buf[0] = (byte) b;
        write(buf, 0, 1);
    }

}
