package com.bradetec.security.pcs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;

public class PluggableSecureInputStream extends InputStream implements ISecureInputStream {

    private static final boolean DEBUG_TRACE_DATA = false;
    private Cipher m_mkCipher;

    /**
     * Numbers of bytes pass to Cipher. It's generally not equal to number of bytes written to it cause
     * Cipher sees blocks and so doesn't output for not full blocks it accepts.
     */
    private int m_bytesInCipher = 0;
    /**
     * Multiplier of the block size for the automatically allocated buffer.
     */
    private static final int MAX_BUFFER_MULTIPLIER = 1024;

    private PluggableMessageProtection m_mp = null;
    private byte[] m_key = null;
    private InputStream m_is = null;

    /**
     * "internal buffer" for storing data that's decrypted and ready.
     */
    private byte[] m_buffer = null;

    /**
     * Index of the next byte to read in the buffer. A value of -1 represents a
     * need to read a block (for first invocation of stream, or if bytesExpected
     * is invoked). Any other value means we have data remaining.
     */
    private int m_location = -1;
    /**
     * Cipher block size of the message protection.
     */
    private int m_blockSize = 0;
    /**
     * Number of meaningful bytes in the buffer.
     */
    private int m_bufferSize = 0;
    /**
     * Bytes still expected for the current message, or -1 if unknown.
     */
    private int m_bytesExpected = -1;
    /**
     * Leaves the stream uninitialized; initSecureInputStream() does the real setup.
     */
    public PluggableSecureInputStream() {
        m_mp = null;
        m_is = null;
        m_key = null;
        m_blockSize = 0;
        m_buffer = null;
    }

    public PluggableSecureInputStream(InputStream is, IMessageProtection mp, byte[] buffer) {
        initSecureInputStream(is, mp, null);
    }


    /**
     * Binds the stream to its source and message protection and allocates the
     * buffer if none is given.
     */
    public void initSecureInputStream(InputStream is, IMessageProtection mp, byte[] buffer) {
        m_mp = (PluggableMessageProtection) mp;
        m_is = is;
        m_key = null;
        m_blockSize = m_mp.getBlockSize();
        if (buffer == null) {
            m_buffer = new byte[m_blockSize * MAX_BUFFER_MULTIPLIER];
        } else {
            m_buffer = buffer;
        }
    }

    public InputStream getInputStream() {
        return this;
    }

    public final void setMessageKey(byte[] rawKey) {
        m_key = rawKey;
        try {
            Key key = null;
            if ((m_mp.m_cipherSuite.m_cipherAlgorithm.equalsIgnoreCase("DES"))
                    || (m_mp.m_cipherSuite.m_cipherAlgorithm.equalsIgnoreCase("DESEDE"))
                    || (m_mp.m_cipherSuite.m_cipherAlgorithm.equalsIgnoreCase("AES"))
                    || (m_mp.m_cipherSuite.m_cipherAlgorithm.equalsIgnoreCase("Blowfish"))) {
                key = keygen(m_mp.m_cipherSuite.m_isKeySizeSupplied, m_mp.m_cipherSuite.m_cipherAlgorithm, m_key);
            } else {
                SecretKey secretKey = new SecretKeySpec(m_key, m_mp.m_cipherSuite.m_cipherAlgorithm);
                key = secretKey;
            }
            if (m_mkCipher == null) {
                m_mkCipher = AbstractCipherSuite.getNewCipherInstance(
                        m_mp.m_cipherSuite.m_cipherTransformation);
            }
            if (m_mp.m_cipherSuite.isCipherModeECB()) {
                m_mkCipher.init(Cipher.DECRYPT_MODE, key);
            } else {
                m_mkCipher.init(Cipher.DECRYPT_MODE, key,
                        m_mp.m_cipherSuite.getAlgorithmParameterSpec(rawKey, 0, rawKey.length));
            }//end else
            m_bytesInCipher = 0;            
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (InvalidAlgorithmParameterException ex) {
            ex.printStackTrace();
        } catch (InvalidKeySpecException ex) {
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (EInvalidCipherSuiteException ex) {
            ex.printStackTrace();
        }
    }

    private Key keygen(boolean keySizeSupplied, String algorithm, byte[] rawKey)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        Key key = null;
        SecretKeyFactory keyFactory = null;

        if (algorithm.equalsIgnoreCase("DES")) {
            DESKeySpec keySpec = new DESKeySpec(rawKey);
            keyFactory = javax.crypto.SecretKeyFactory.getInstance(algorithm);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            key = secretKey;
        } else if (algorithm.equalsIgnoreCase("DESEDE")) {
            DESedeKeySpec keySpec = new DESedeKeySpec(rawKey);
            keyFactory = SecretKeyFactory.getInstance(algorithm);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            key = secretKey;
        } else {
            SecretKeySpec keySpec = new SecretKeySpec(rawKey, algorithm);
            key = keySpec;
        }
        return key;
    }

    public final void useSessionKey() {
        // drop the message key so decryption goes through the session cipher again
        m_key = null;
        m_bytesInCipher = 0;
    }
//////////////////////////
// InputStream Overrides    
    public final synchronized int read()
            throws IOException {

        while ((m_location >= m_bufferSize) || (m_location == -1)) {
            readBlock();
        }
        return m_buffer[m_location++] & 0xff;
    }

    public final synchronized int read(byte[] b)
            throws IOException {
        return read(b, 0, b.length);
    }

    public final synchronized int read(byte[] b, int off, int len)
            throws IOException {

        if (b == null) {
            throw new NullPointerException();
        }
        if ((off < 0) || (off > b.length) || (len < 0)
                || ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        }
        int count = 0;
        while (count < len) {
            if (m_location == -1) {
                readBlock();
            }
            if ((m_location + (len - count)) < m_bufferSize) {
                System.arraycopy(m_buffer, m_location, b, off + count, len - count);
                m_location += len - count;
                count += len - count;
            } else if ((m_location + (len - count)) >= m_bufferSize) {
                System.arraycopy(m_buffer, m_location, b, off + count, m_bufferSize - m_location);
                count += m_bufferSize - m_location;
                m_location = m_bufferSize;
                if (count < len) {
                    readBlock();
                }
            }
        }
        return count;
    }

    public final synchronized long skip(long n)
            throws IOException {
        if (n < 0) {
            return 0;
        }
        long skipped = n;
        while ((m_location + n) > m_bufferSize) {
            // skip the rest of the buffer.
            n -= (m_bufferSize - m_location);
            // read a block
            readBlock();
        }
        m_location += n;
        return skipped;
    }

    public final synchronized int available() {

        /**
         * The amount in the buffer is the difference from the location in the buffer
         * to the end of meaningful data.
         */
        return m_bufferSize - m_location;
    }

    /**
     * markSupported(), mark() and reset() are delegated to the underlying
     * stream; the decrypted buffer is not taken into account.
     */
    public final boolean markSupported() {
        return m_is.markSupported();
    }

    public final void mark(int readAheadLimit) {
        m_is.mark(readAheadLimit);
    }

    public final void reset() throws IOException {
        m_is.reset();
    }

    public final void close()
            throws IOException {
        m_is.close();
    }

    public IMessageProtection getMessageProtection() {
        return m_mp;
    }

    public void doFinal() throws IOException {
    }

    private void readBlock() throws IOException {

        int available = m_is.available();
        int bufferSize = m_buffer.length;
        int bytesToRead = 0;

        // read what is expected, else what is available in whole blocks, at least one block
        if (m_bytesExpected > 0) {
            if (bufferSize < m_bytesExpected + m_bytesInCipher) {
                // the bytes the cipher holds come out with these, and all must fit the buffer
                bytesToRead = bufferSize - m_bytesInCipher;
            } else {
                bytesToRead = m_bytesExpected;
            }
        } else if (available > bufferSize) {
            bytesToRead = bufferSize;
        } else if (available < m_blockSize) {
            bytesToRead = m_blockSize;
        } else {
            int r = available % m_blockSize;
            bytesToRead = available - r;
        }

        int result = 0;
        int tempResult = 0;
        while (result < bytesToRead) {
            tempResult = m_is.read(m_buffer, result, (bytesToRead - result));
            if (tempResult == -1) // end of file
            {
                throw new EOFException();
            }
            result += tempResult;
        }// end while

        byte[] output = null;
        if (m_key == null) {
            if (m_bytesExpected == bytesToRead) {
                output = m_mp.doFinal(m_buffer, 0, bytesToRead);
                System.arraycopy(output, 0, m_buffer, 0, output.length);
                m_bufferSize = Math.max(bytesToRead + m_bytesInCipher, output.length);
                m_bytesInCipher = 0;
            } else {
                output = m_mp.update(m_buffer, 0, bytesToRead);
                System.arraycopy(output, 0, m_buffer, 0, output.length);
                    m_bytesInCipher += bytesToRead - output.length;
                    m_bufferSize = output.length;
            }
        } else {
            if (m_bytesExpected == bytesToRead) {
                output = m_mp.doFinal(m_mkCipher, m_buffer, 0, bytesToRead);
                System.arraycopy(output, 0, m_buffer, 0, output.length);
                m_bufferSize = Math.max(bytesToRead + m_bytesInCipher, output.length);
                m_bytesInCipher = 0;
            } else {
                output = m_mp.update(m_mkCipher, m_buffer, 0, bytesToRead);
                System.arraycopy(output, 0, m_buffer, 0, output.length);
                    m_bytesInCipher += bytesToRead - output.length;
                    m_bufferSize = output.length;
            }
        }
        if (m_bytesExpected != -1) {
            m_bytesExpected -= bytesToRead;
        }
        m_location = 0;
    }//end readBlock
    
    public final void bytesExpected(int bytesExpected) {
        m_bytesExpected = bytesExpected;
        m_location = -1;
    }
}
