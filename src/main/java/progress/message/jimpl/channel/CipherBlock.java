package progress.message.jimpl.channel;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.Cipher;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 *  This class encapsulates the functionality used to store/retreive packet
 *  data onto encrypted disk files.
 */
class CipherBlock extends DebugObject implements ICipherBlock
{

    /**
     * ECB encrypts each block on its own, so any block can be read or rewritten without its
     * neighbours; PKCS5 padding makes the stored form longer than the clear text.
     */
    private static final String DES    = "DES/ECB/PKCS5Padding";
    private static final String DESede = "DESede/ECB/PKCS5Padding";

    public  static int Block_Size      = 8192; // Clear Text Block Size

    private static int Ctrl_Block_Size = 48;   // Clear Text Ctrl Block Size

    private Cipher m_decrypter = null;
    private Cipher m_encrypter = null;

    RandomAccessFile m_file;
    /**
     * Where the data blocks start; 0 until readCtrlBlock or writeCtrlBlock runs.
     */
    int       m_ctrlBlockSize = 0;
    Key       m_secret        = null;
    String    m_cipher        = null;
    /**
     * -1 means no block is loaded, so the first readBlock always reads from the file.
     */
    long      m_block         = -1; // true block offset in file
    int       m_offset        = 0;  // offset within true block
    int       m_end           = -1; // last byte in the block
    boolean   m_dirty         = false;

    byte[]    m_buffer        = null; // clear text copy of encrypted file block
    byte[]    m_tempBuffer    = null; // cipher copy of encrypted file block

    int       m_blockSize       = -1;  // Clear Block Size
    int       m_cipherBlockSize = -1;  // Cipher Block Size

    boolean   m_okToRead = true;

    public CipherBlock(RandomAccessFile file,
                       int blockSize,
                       String algorithm,
                       Key secret,
                       String mode
                      )
                       throws InvalidKeyException
    {
        super(DebugState.GLOBAL_DEBUG_ON?"CipherBlock":null);
        m_file = file;
        m_blockSize = blockSize;
        m_secret = secret;

        // Any algorithm other than DESede, ignoring case and surrounding spaces, gives DES.
        m_cipher = DES;
        if (algorithm.trim().equalsIgnoreCase("DESede"))
        {
            m_cipher = DESede;
        }

        try
        {
            m_decrypter = Cipher.getInstance(m_cipher);
            m_decrypter.init(Cipher.DECRYPT_MODE, secret);
            m_encrypter = Cipher.getInstance(m_cipher);
            m_encrypter.init(Cipher.ENCRYPT_MODE, secret);
        }
        catch (Exception ex)
        {
              // Any failure to get or set up the ciphers is reported as an invalid key.
              throw new InvalidKeyException(ex + ex.getMessage());
        } //endtry

        m_buffer = new byte[m_blockSize];

        try
        {
            // The encrypted length of a full clear block is the stride of the data blocks in the
            // file: with DES's 8-byte cipher blocks, 8192 clear bytes always gain 8 bytes of
            // padding and take 8200.
            m_cipherBlockSize = m_encrypter.doFinal(m_buffer).length;
        }
        catch (Exception ex)
        {
              throw new InvalidKeyException(ex + ex.getMessage());
        } //endtry

        m_tempBuffer = new byte[m_cipherBlockSize];

    } // CipherBlock()

    /**
     *  Attempts to read and decrypt the control block stored in the
     *    encrypted file.
     */
    public synchronized byte[] readCtrlBlock(int len) throws IOException
    {
        byte[] buf = null;

        // get the block sizes for particular cipher
        try
        {
            // This also fixes where the data blocks start, so the control block must be read or
            // written before any data block. For 48 clear bytes under DES the stored length is 56.
            m_ctrlBlockSize = getOutputSize(len);
        }
        catch (Exception ex)
        {
              throw new IOException("Unable to read the control block: "
                                    +ex.getMessage());
        } //endtry

        buf = new byte[m_ctrlBlockSize];

        // read the control block from the encrypted file
        m_file.seek(0L);
        m_file.readFully(buf, 0, buf.length);

        try
        {
            // A block that does not decrypt is reported as an IOException.
            return m_decrypter.doFinal(buf, 0, buf.length);
        }
        catch (Exception ex)
        {
              throw new IOException("Unable to read the control block: "
                                    +ex.getMessage());
        } //endtry
    } // readCtrlBlock()

    /**
     *  Attemps to encrypt and write the control block to the encrypted file.
     */
    public synchronized int writeCtrlBlock(byte[] ctrl)
    {
        byte[] opaque = null;
        try
        {
            m_file.seek(0L);
            // Data blocks start right after this, and m_ctrlBlockSize takes the new length, so a
            // control block of a different length moves where data blocks are looked for.
            opaque = m_encrypter.doFinal(ctrl, 0, ctrl.length);
            m_file.write(opaque, 0, opaque.length);
            m_ctrlBlockSize = opaque.length;
        }
        catch (Exception ex)
        {
            // Any failure returns -1 and leaves m_ctrlBlockSize unchanged.
            return -1;
        } //endtry
        return m_ctrlBlockSize;
    } // writeCtrlBlock()

    /**
     *  Indicates wheter or not the previous cihper block was corrupted.
     */
    public boolean isOkToRead()
    {
          return m_okToRead;
    } // isOkToRead()

    /**
     *  Returns length (in bytes) of the clear text block buffer.
     */
    public int getBlockSize()
    {
        return m_buffer.length;
    } // getBlockSize()

    /**
     *  Returns length (in bytes) of the cihper text block buffer.
     */
    public int getCipherBlockSize()
    {
        return m_cipherBlockSize;
    } // getCipherBlockSize()

    /**
     *  Returns the size of the result of a decrypt operation.
     */
    public int getOutputSize(byte[] opaque) throws Exception
    {
        byte[] tmp = new byte[m_decrypter.getOutputSize(opaque.length)];
        // This really decrypts opaque, and throws when it does not decrypt.
        return m_decrypter.doFinal(opaque, 0, opaque.length, tmp, 0);
    } // getOutputSize(opaque)

    /**
     *  Returns the size of the result of an encrypt operation.
     */
    public int getOutputSize(int len) throws Exception
    {
        // Measured by encrypting len zero bytes.
        return m_encrypter.doFinal(new byte[len]).length;
    } // getOutputSize(len)

    /**
     *  Reads len bytes of cleartext into byte buffer b from the current CipherBlock. If the
     *  cipher block, and the cleartext buffer in the cipher block, has not been
     *  populated (via readBlock()), this method will always return zero.
     */
    public synchronized int read(byte[] b, int off, int len)
                                 throws IOException
    {
        int  rlen = 0;

        // With len 0 this returns before b is touched. Otherwise an off and len outside b throw
        // ArrayIndexOutOfBoundsException at the touch below, before m_offset moves.
        if (len == 0) return 0;

        // be sure we actually have data to read
        if (!m_okToRead) throw new IOException("Unable to read data from disk.");

        // touch the buffer ends (to avoid bounds checking later)
        byte x = b[off]; x = b[off+len-1];

        // calculate the correct read length w/ respect to the block bounds
        if (m_end - m_offset < len)
        { rlen = m_end - m_offset; }
        else
        { rlen = len; }

        // Reads never cross the block end: a short count means the rest lies in the next block,
        // which readBlock must load. 0 means no data at the offset, including before any
        // readBlock.
        if (rlen <= 0) return 0;

        // read the bytes from the block ptr
        System.arraycopy(m_buffer, m_offset, b, off, rlen);

        m_offset += rlen;

        return rlen;
    } // read(b, off, len)


    /**
     *  Writes len bytes of cleartext from byte buffer b to the current CipherBlock.
     *  You must call writeBlock() to ensure the cleartext stored in the current
     *  CipherBlock is encrypted to the associated disk file. SideEffect: m_dirty
     *  is set to true
     */
    public synchronized int write(byte[] b, int off, int len)
    {
        // Writes stop at the end of the clear buffer, so a count below len means the block is full
        // and the caller goes on in the next block.
        int  rlen = 0;

        // mark the block as dirty
        m_dirty = true;

        // touch the buffer ends (to avoid bounds checking later)
        byte x = b[off]; x = b[off+len-1];

        // calculate the correct write length w/ respect to the block bounds
        if ( (m_buffer.length - m_offset) < len)
        { rlen =  m_buffer.length - m_offset; }
        else
        { rlen =  len; }

        // write the bytes to the block ptr
        System.arraycopy(b, off, m_buffer, m_offset, rlen);

        // update position ptrs
        m_offset += rlen;
        // m_end only grows, so overwriting bytes inside the block keeps its data length.
        if (m_offset > m_end) m_end = m_offset;

        return rlen;
    } // write(b, off, len)


    /**
     *  Reads and decrypts a block from the associated disk file into the current
     *  CipherBlock. This method must be called before calling the previous read()
     *  method, unless the byte position passed to this method lies within the
     *  previous block read.
     */
    public synchronized int readBlock(long pos) throws IOException
    {
        // With a block size of 8192, pos 20000 is block 2 at offset 3616.
        long block = pos / m_blockSize;
        int outputSize = 0;

        m_offset = (int) (pos % m_blockSize);

        if (block != m_block) // Do Not need to read block if pos is in same block
        {
            try
            {
                // A changed current block is stored before another is loaded; if storing fails, -1
                // is returned and the old block stays current with its changes.
                writeBlock();
            }
            catch (Exception ex)
            {
                  return -1;
            }

            m_dirty = false;
            m_end = 0;
            m_okToRead = true;

            // Set before the end check, so a block past the end of the file becomes current as an
            // empty block that writes can fill.
            m_block = block;

            // blocks are stored after the control block
            long filepos = (block * this.m_cipherBlockSize) + this.m_ctrlBlockSize;
            // Under DES with a 48-byte control block (56 stored) and 8192-byte blocks (8200
            // stored), block 2 starts at 2*8200+56 = 16456.
            m_file.seek(filepos);

            // check for premature EOF
            if ( filepos >= m_file.length())
            {
                // Nothing is stored for this block yet: it is empty, with the offset reset to 0
                // whatever pos asked for.
                m_end = 0;
                m_offset = 0;
                return 0;
            }

            long start = m_file.getFilePointer();

            // load the encrypted ciphered block from disk
            try
            {
                // The last block in the file may be shorter than a full cipher block; m_end takes
                // the number of bytes actually read.
                m_file.readFully(m_tempBuffer, 0, m_cipherBlockSize);
            }
            catch (EOFException e)
            {
                  //ignore, m_end is set below
            } //endtry

            m_end = (int) (m_file.getFilePointer() - start);
            // decrypt the data from disk
            try 
            {
                // Only the bytes read are decrypted, so a short last block gives fewer clear bytes
                // than the block size.
                byte[] cleartext = m_decrypter.doFinal(m_tempBuffer, 0, m_end);
                outputSize = cleartext.length;
                System.arraycopy(cleartext, 0, m_buffer, 0, outputSize);
            }
            catch (Exception ex)
            {
                // reset the m_decrypter so the exception will not happen 
                // on next call
                try 
                {
                    m_decrypter = Cipher.getInstance(m_cipher);
                    m_decrypter.init(Cipher.DECRYPT_MODE, m_secret);
                }
                catch (Exception e) {}

                // The block stays current but unreadable: read throws, and readBlock returns -2
                // for it until another block is loaded.
                m_okToRead = false;
                // A full-length block is taken as holding a whole block of data; otherwise the
                // data ends at the offset asked for.
                m_end = (m_end == getCipherBlockSize()) ? getBlockSize() : m_offset;

                return -2;
            } //endtry
            m_end = outputSize;
        } //endif
        else if (!m_okToRead)
        {
            return -2;
        } //endif

        // being paranoid about callers setting the offset within the m_end-1 and m_blockSize
        if ( (m_end != m_blockSize && m_offset >= m_end) )
        {
            // A partial block with the offset at or past its data gives 0; a full block always
            // gives 1, since the offset is below the block size.
            return 0;
        }
        else
        {
            return 1;
        } //endif

    } // readBlock(pos)

    /**
     *  Encrypts cleartext stored in the current CipherBlock and writes the resulting
     *  ciphertext to the associated disk file.
     */

    public synchronized void writeBlock() throws Exception
    {
        // Only a changed block is written; its position uses the same formula as readBlock, so
        // m_ctrlBlockSize must already be set.
        if (m_dirty)
        {
            // get the correct offset to start writting this block
            long filepos = m_block * m_cipherBlockSize + m_ctrlBlockSize;
            m_file.seek(filepos);

            // encrypt the clear text, dirty data from cache
            int outputSize = 0;
            try
            {
                // Only the first m_end clear bytes are encrypted, so a partial block is stored
                // shorter: 100 bytes under DES become 104.
                outputSize = m_encrypter.doFinal(m_buffer, 0, m_end, m_tempBuffer, 0);
            }
            catch(Exception ex)
            {
                // attempt to reset the m_encrypter so the exception does not
                // happen again
                try 
                {
                    m_encrypter = Cipher.getInstance(m_cipher);
                    m_encrypter.init(Cipher.ENCRYPT_MODE, m_secret);
                } 
                catch(Exception e) {}

                // m_dirty stays true, so the block is encrypted again on the next writeBlock.
                throw ex;
            } //endtry

            // With CALLBACK on, the callback runs while the block is half written on disk; for
            // 8200 bytes the parts are 4099 and 4101 bytes.
            if (this.CALLBACK)
            {
                int tempOutputSize = ( (outputSize / 2) -1);
                if (tempOutputSize > 0)
                {
                    // write half to the encrypted file
                    m_file.write(m_tempBuffer, 0, tempOutputSize);
                    callback("Middle of write", 1000, new Integer(outputSize));

                    // write the rest to the encrypted file
                    m_file.write(m_tempBuffer, tempOutputSize, outputSize - tempOutputSize);
                }
                else
                {
                    // write the encrypted file
                    m_file.write(m_tempBuffer, 0, outputSize);
                }
            }
            else
            {
                // write the encrypted file
                m_file.write(m_tempBuffer, 0, outputSize);
            } //endif

            // Cleared only after the whole block is written, so a failed write leaves the block to
            // be written again.
            m_dirty = false;
        } //endif

    } // writeBlock()


} // CipherBlock
