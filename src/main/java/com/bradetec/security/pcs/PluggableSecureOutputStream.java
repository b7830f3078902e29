/*
 * Encrypts bytes written to it and forwards the ciphertext to a wrapped output stream. Each write
 * goes through the message protection's update, either on its session path or, once setMessageKey
 * has set m_key, on a separate message-key cipher. doFinal then emits whatever the chosen path
 * still holds. initSecureOutputStream, or the two-argument constructor, must run before any write,
 * because the no-argument constructor leaves m_os and m_mp null.
 */
package com.bradetec.security.pcs;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;

public final class PluggableSecureOutputStream extends OutputStream
implements ISecureOutputStream {
    private OutputStream m_os;
    private PluggableMessageProtection m_mp;
    private byte[] m_key = null;
    private Cipher m_mkCipher = null;
    
    public PluggableSecureOutputStream() {
    }    
    
    public PluggableSecureOutputStream(OutputStream os, IMessageProtection mp) {
        initSecureOutputStream(os, mp, null);
    }
    
    public void doFinal() throws IOException {
        // The finishing path must match the one the writes used, so it is chosen by m_key in the
        // same way; a null result means there is nothing left to write.
        byte[] flush = (m_key == null) ? m_mp.doFinal() : m_mp.doFinal(m_mkCipher);
        if (flush != null) {
            m_os.write(flush);
        }
    }
    
    public IMessageProtection getMessageProtection() {
        return m_mp;
    }
    
    public OutputStream getOutputStream()  {
        return this;
    }
    
    /**
     * The key argument is ignored, so a message key takes effect only through setMessageKey; a
     * message protection that is not a PluggableMessageProtection fails the cast with
     * ClassCastException.
     */
    public void initSecureOutputStream(OutputStream os, IMessageProtection mp,
    byte[] key)  {
        m_os = os;
        m_mp = (PluggableMessageProtection) mp;
    }
    
    public void setMessageKey(byte[] key) {
        m_key = key;
        // encrypt with the message key, the way PluggableSecureInputStream decrypts with it
        AbstractCipherSuite suite = m_mp.m_cipherSuite;
        try {
            // DES and DESEDE keys go through SecretKeyFactory with their key specs, while any
            // other algorithm wraps the raw bytes in a SecretKeySpec.
            Key k = suite.m_cipherAlgorithm.equalsIgnoreCase("DES")
                    ? SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key))
                    : suite.m_cipherAlgorithm.equalsIgnoreCase("DESEDE")
                    ? SecretKeyFactory.getInstance("DESEDE").generateSecret(new DESedeKeySpec(key))
                    : new SecretKeySpec(key, suite.m_cipherAlgorithm);
            // A fresh cipher is built on each call; in non-ECB modes its parameters come from the
            // whole key array.
            m_mkCipher = AbstractCipherSuite.getNewCipherInstance(suite.m_cipherTransformation);
            if (suite.isCipherModeECB()) {
                m_mkCipher.init(Cipher.ENCRYPT_MODE, k);
            } else {
                m_mkCipher.init(Cipher.ENCRYPT_MODE, k, suite.getAlgorithmParameterSpec(key, 0, key.length));
            }
        } catch (GeneralSecurityException ex) {
            ex.printStackTrace();
        } catch (EInvalidCipherSuiteException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Clearing m_key sends later writes and doFinal back to the session path; m_mkCipher is kept
     * until the next setMessageKey replaces it.
     */
    public void useSessionKey() {
        if (m_key != null) {
            m_key = null;
        }
    }
    
    //////////////////////////
    // OutputStream Overrides    
    public void close() throws IOException {
        // close does not call doFinal, so bytes still held by a cipher reach m_os only through an
        // explicit doFinal.
        flush();
        m_os.close();
    }
    
    public void flush() throws IOException {
        m_os.flush();
    }
    
    public synchronized void write(byte[] buf, int off, int len)
    throws IOException {
        byte[] output = (m_key == null) ? m_mp.update(buf, off, len) : m_mp.update(m_mkCipher, buf, off, len);
        if (output != null) {
            m_os.write(output);
        }
    }
    
    public synchronized void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }
    
    public synchronized void write(int b) throws IOException {
        byte[] buf = new byte[1];
        buf[0] = (byte) b;
        write(buf, 0, 1);
    }

}
