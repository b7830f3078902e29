/*
 * Supplies the message-protection operations behind IMessageProtection: session and digest keys
 * cut from a master secret, DES encryption and decryption with per-call or session keys, MD5
 * digests, and a two-pass keyed MAC that uses constant 48-byte pads. Single-buffer operations hand
 * one range to DES.doFinal. The CryptoInfoLinkedList variants drain their list, and for ciphering
 * they route each buffer through the inner MultipleByteArrayEncrypter, which joins partial blocks
 * that straddle buffer ends. The digest object, the temporary MAC buffer and the lazily built
 * encrypter are shared per instance, so the methods using them are synchronized. The session-key
 * methods need init to have run for the matching operation first.
 */
package progress.message.crypto;

import java.text.MessageFormat;
import java.util.Stack;

import progress.message.client.ESecurityGeneralException;
import progress.message.util.EAssertFailure;
import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.IMessageProtection;

/**
 * A helper class for Sonic authentication. Provides digest, mac, encrypt and decrypt.
 */
public final class MessageProtection implements IMessageProtection
{
    private static boolean DEBUG_ALL = false;
    private static boolean DEBUG_MAC = false;
    private static boolean DEBUG_MKEY_ENCRYPTION = false;
    private static boolean DEBUG_SKEY_ENCRYPTION = false;

    private static final String s_digestAlgorithm = "MD5";
    /**
     * Byte length of an MD5 hash; digest, both mac overloads and getHashSize return it, and
     * verifyMac compares exactly this many bytes whatever macLength is.
     */
    public static final int HASH_LENGTH = 16;

    private static final String s_cipherAlgorithm = "DES";
    /**
     * Size of each key slice cut from the master secret: the session key takes bytes 0 to 7 and
     * the digest key takes bytes 8 to 15.
     */
    public static final int SECRET_KEY_LENGTH = 8;
    public static final int BLOCK_SIZE = 8;

    /**
     * Inner and outer MAC pads, 48 bytes each, fed right after the key in the first and second
     * hashing passes of mac.
     */
    private static final byte[] s_pad_1;
    private static final byte[] s_pad_2;
    static
    {
        int padsize = 48;
        s_pad_1 = new byte[padsize];
        s_pad_2 = new byte[padsize];
        for (int i = 0; i < padsize; i++)
        {
            s_pad_1[i] = 0x36;
            s_pad_2[i] = 0x5C;
        }
    }

    /**
     * Encrypts or decrypts a chain of buffers in place, carrying partial blocks
     * across buffer boundaries.
     */
    final class MultipleByteArrayEncrypter
    {
        /**
         * Size of one carried block, taken from getOutputSize(1); every fill, flush and reset of
         * the two buffers below uses this size.
         */
        private int                 m_remainderBufferSize;
        /**
         * Collects the bytes of a block that is split across buffers until the block is full
         * enough to encrypt.
         */
        private byte[]              m_remainderBuffer;
        /**
         * Never written after allocation, so it stays zero-filled and is copied over
         * m_remainderBuffer to reset it; unfilled positions, pad positions included, therefore
         * hold zeros when a block is ciphered.
         */
        private byte[]              m_clearBuffer;
        /**
         * Ciphertext of the trailing pad bytes of the last flushed block, set only when
         * checkFinish runs with a nonzero pad; finish returns it.
         */
        private byte[]              m_padBuffer;
        /**
         * Number of bytes currently held in m_remainderBuffer; zero means no block is pending.
         */
        private int                 m_remainderOffset;

        /**
         * Cipher for the current run, replaced on every init.
         */
        private DES                 m_des;
        /**
         * CryptoInfo entries whose bytes sit in m_remainderBuffer, newest on top; checkFinish pops
         * them to write the ciphertext back, and a buffer is on the stack at most once at a time.
         */
        private Stack m_lastBuffers;


        public MultipleByteArrayEncrypter()
        {
            m_remainderBufferSize = getOutputSize(1);
            m_remainderBuffer = new byte[m_remainderBufferSize];
            m_clearBuffer = new byte[m_remainderBufferSize];

            m_padBuffer = null;
            m_remainderOffset = 0;

            m_lastBuffers = new Stack();
        }

        /**
         * Starts a run: drops the pad and pending count left by an earlier run and keys a new DES
         * in mode 1 to encrypt or mode 2 to decrypt.
         */
        public void init(byte[] key, boolean encrypt)
        {
            m_padBuffer = null;
            m_remainderOffset = 0;

            m_des = new DES();
            if (encrypt)
                m_des.init(1, key);
            else
                m_des.init(2, key);
        }

        /**
         * Ciphers one buffer in place. With a block size of 8, a first 13-byte buffer has its
         * first 8 bytes ciphered directly and its last 5 stashed. A following 10-byte buffer gives
         * 3 bytes to complete that block, which is then ciphered and written back to both buffers;
         * its other 7 bytes are stashed, and nothing is ciphered in place because 7 is less than a
         * block.
         */
        public void update(CryptoInfo info)
        {
            // remainderBuffer must be emptied first
            handleRemainder(info);

            // Read only after handleRemainder, which may have advanced the offset and shortened
            // the length past the bytes it took.
            byte[] buffer = info.getBuffer();
            int offset = info.getOffset();
            int length = info.getMessageLength();

            int remainder = length;
            if (length >= m_remainderBufferSize)
            {
                // Encrypt in place...
                remainder = length % m_remainderBufferSize;
                if (length >= m_remainderBufferSize)
                {
                    // Largest whole-block prefix, for example 21 - 5 = 16 for a 21-byte buffer
                    // with 8-byte blocks; it is ciphered in place with no carrying needed.
                    int inputLen = length - remainder;

                    m_des.doFinal(buffer, offset, inputLen, buffer, offset);
                }
            }

            if (remainder > 0)
            {
                // Grab the last few bytes and put them in the remainderBuffer
                int inputLen = length - remainder + offset;
                // inputLen here is the absolute index where the tail starts. The tail lands at
                // index 0 because this point is reached only with m_remainderOffset at zero:
                // handleRemainder either flushes the pending block or takes all of this buffer's
                // bytes.
                System.arraycopy(buffer, inputLen, m_remainderBuffer, 0, remainder);
                m_remainderOffset += remainder;

                // Add the last bytes to the lastBuffer stack
                info.setEncryptionLength(remainder);
                // Marks the entry as a tail, so checkFinish writes its ciphertext to the end of
                // the buffer's range rather than just before its offset.
                info.setEncryptEnd(true);
                m_lastBuffers.push(info);
            }
        }

        /**
         * Tops up a pending partial block from the start of this buffer and records how many bytes
         * were taken. It then moves the buffer's offset and length past those bytes so update
         * skips them, and it ciphers and flushes the block at once if it is now full.
         */
        private void handleRemainder(CryptoInfo info)
        {
            if (m_remainderOffset > 0)
            {
                int bytesNeeded = m_remainderBufferSize - m_remainderOffset;
                int messageLength = info.getMessageLength();
                // Takes the smaller of what the block lacks and what the buffer holds: with 5
                // bytes pending and 8-byte blocks, a 10-byte buffer gives 3, and a 2-byte buffer
                // gives both its bytes and leaves the block open.
                int bytesToCopy = (messageLength < bytesNeeded) ? messageLength : bytesNeeded;

                // Get enough bytes to finish off a block where remainder exists from prior buffer
                byte[] buffer = info.getBuffer();
                System.arraycopy(buffer, info.getOffset(), m_remainderBuffer, m_remainderOffset, bytesToCopy);

                info.setEncryptionLength(bytesToCopy);
                info.setEncryptEnd(false);

                // Add the first bytes to the lastBuffer stack
                m_lastBuffers.push(info);


                m_remainderOffset += bytesToCopy;

                // Let subsequent operations know previous buffer was encrypted from
                info.setOffset(info.getOffset() + bytesToCopy);
                info.setMessageLength(info.getMessageLength() - bytesToCopy);

                // Check if remainder from previous buffer has reached a complete block
                checkFinish(0);
            }
        }

        /**
         * Ciphers the pending block once its held bytes plus pad fill it, then copies each piece
         * of ciphertext back to the buffer it came from. Pieces are popped newest first while a
         * counter walks back from the block end. With entries of 5 bytes (tail of buffer A) and 3
         * bytes (head of buffer B) and no pad, B gets block bytes 5 to 7 and A gets bytes 0 to 4.
         * Returns whether a block was flushed.
         */
        private boolean checkFinish(int pad)
        {

            if (m_remainderOffset + pad == m_remainderBufferSize)
            {

                m_des.doFinal(m_remainderBuffer, 0, m_remainderBufferSize, m_remainderBuffer, 0);

                int remainderBufferCounter = m_remainderBufferSize;
                while(!m_lastBuffers.empty())
                {
                    // Make assumption that there is not a size or offset change here...
                    CryptoInfo lastInfo = (CryptoInfo) m_lastBuffers.pop();
                    byte[] lastInfoBuffer = lastInfo.getBuffer();
                    int lastInfoLength = lastInfo.getMessageLength();
                    int offset = lastInfo.getOffset();
                    boolean isEncryptedEnd = lastInfo.isEncryptEnd();
                    int encryptedLength = lastInfo.getEncryptionLength();

                    int lastInfoBufferLength;

                    if (isEncryptedEnd)
                    {
                        lastInfoBufferLength = lastInfoLength;

                        // Tail piece: goes to the last encryptedLength bytes of the entry's
                        // current range, which relies on its offset and length not changing after
                        // the push.
                        int srcPos = remainderBufferCounter - encryptedLength - pad;
                        int destPos = offset + lastInfoBufferLength - encryptedLength;

                        System.arraycopy(m_remainderBuffer, srcPos, lastInfoBuffer, destPos, encryptedLength);
                    }
                    else
                    {
                        // Head piece: handleRemainder already advanced the offset past these
                        // bytes, so subtracting encryptedLength puts them back where they were
                        // taken from.
                        int srcPos = remainderBufferCounter - encryptedLength - pad;

                        System.arraycopy(m_remainderBuffer, srcPos, lastInfoBuffer, offset - encryptedLength, encryptedLength);
                    }

                    remainderBufferCounter -= encryptedLength;
                }

                // The last pad bytes of the ciphered block belong to no buffer, so they are kept
                // for finish to hand to the caller; with pad 3 and 5 held bytes they are block
                // bytes 5 to 7.
                if (pad > 0)
                {
                    m_padBuffer = new byte[pad];
                    System.arraycopy(m_remainderBuffer, m_remainderBufferSize - pad, m_padBuffer, 0, pad);
                }
                else
                {
                    m_padBuffer = null;
                }

                // Reset the remainder
                m_remainderOffset = 0;

                // Clears the block so the next partial block starts from zero-filled positions.
                System.arraycopy(m_clearBuffer, 0, m_remainderBuffer, 0, m_remainderBufferSize);

                return true;
            }
            else
                return false;
        }

        /**
         * Flushes the last partial block, counting pad bytes as filler, and returns the pad
         * ciphertext, or null when no pad was used. If the held bytes plus pad don't make a full
         * block, as with 5 held bytes and pad 2 in an 8-byte block, it throws EAssertFailure with
         * remBytes = 3.
         */
        public final byte[] finish(int pad)
        {
            checkFinish(pad);

            // Leftover bytes mean the data did not fill whole blocks
            if (m_remainderOffset > 0)
                throw new EAssertFailure("remBytes = " + (m_remainderBufferSize - m_remainderOffset));

            return m_padBuffer;
        }
    }

    public final boolean isSonicCipherSuite()
    {
        return true;
    }

    /**
     * One MD5 instance shared by digest and both mac overloads; because these methods are
     * synchronized, their add and digest calls cannot interleave.
     */
    private final MessageDigest m_digest;
    /**
     * Holds the inner MAC hash between the two passes, and the recomputed MAC inside verifyMac.
     */
    private final byte[] m_tempMacBuffer;
    /**
     * Built on first use by multiByteArrayEncryptHelper, then rekeyed and reused for every list
     * encrypt or decrypt.
     */
    private MessageProtection.MultipleByteArrayEncrypter m_mbae;

    /**
     * Session ciphers set by init; each stays null until init runs with its operation.
     */
    private DES m_encrypt;
    private DES m_decrypt;

    public MessageProtection()
    {
        m_digest = new MD5();
        m_tempMacBuffer = new byte[HASH_LENGTH];

        // These get created upon demand
        m_encrypt = null;
        m_decrypt = null;
        m_mbae = null;
    }

    /**
     * Keys a new session cipher: operation 1 replaces the encrypting one and 2 the decrypting one,
     * while the other keeps its previous key.
     */
    public final void init(int operation, byte[] sessionKey)
    {
        if (operation == 1)
        {
            m_encrypt = new DES();
            m_encrypt.init(1, sessionKey);
        }
        else if (operation == 2)
        {
            m_decrypt = new DES();
            m_decrypt.init(2, sessionKey);
        }
        else
        {
            // Any other operation raises EAssertFailure with the text of key STR034, which
            // prBundle gives as "Unknown operation: {0}", with the operation number filled in.
            String mf99 =  prAccessor.getString("STR034");
            Object[] ob99 = { Integer.toString(operation) };
            throw new EAssertFailure(MessageFormat.format(mf99, ob99));
        }
    }

    public final int getSecretKeyLength()
    {
        return SECRET_KEY_LENGTH;
    }

    /**
     * Derives an 8-byte session key. With bits 0 nothing is copied from masterSecret, with 56 the
     * first 8 bytes of masterSecret are copied, and with 40 they are copied and then masked; any
     * other value throws with the STR036 message.
     */
    public final byte[] generateSessionKey(byte[] masterSecret, int bits)
    {
        byte[] sessionKey = new byte[SECRET_KEY_LENGTH];

        switch (bits)
        {
            case 0:
            {
                // Null Encryption
                break;
            }
            case 40:
            case 56:
            {
                // Needs masterSecret to hold at least 8 bytes, or arraycopy throws.
                System.arraycopy(masterSecret, 0, sessionKey, 0, SECRET_KEY_LENGTH);

                if (bits == 40)
                {
                    // Turn the weak key (only 40 bits of information)
                    for (int i = 0; i < SECRET_KEY_LENGTH; i = i + 2)
                    {
                        // Steps through i = 0, 2, 4, 6 and keeps only the bits in 0x0E of those
                        // bytes: 0xFF becomes 0x0E and 0x37 becomes 0x06, while odd-indexed bytes
                        // keep all their bits.
                        sessionKey[i] &= 0x0E;
                    }
                }
                break;
            }
            default:
            {
                String mf99 = prAccessor.getString("STR036");
                throw new EAssertFailure(mf99);
            }
        }

        return sessionKey;
    }

    public final byte[] generateDigestKey(byte[] masterSecret)
    {
        byte[] digestKey = new byte[MessageProtection.SECRET_KEY_LENGTH];

        // Takes masterSecret bytes 8 to 15, so the secret needs at least 16 bytes, and this slice
        // never overlaps the session key slice.
        System.arraycopy(masterSecret, MessageProtection.SECRET_KEY_LENGTH, digestKey, 0, MessageProtection.SECRET_KEY_LENGTH);

        return digestKey;
    }

    /**
    * Encrypts with a fresh DES instance keyed by the given key.
    */
    public final int encrypt(byte[] key, byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ESecurityGeneralException
    {
        // Create a cipher object
        DES des = new DES();
        // Mode 1 encrypts and mode 2 decrypts, the same mapping MultipleByteArrayEncrypter.init
        // uses.
        des.init(1, key);

        // Setup the encryption
        des.doFinal(input, inputOffset, inputLen, output, outputOffset);

        // Returns inputLen as given; nothing from doFinal feeds the result.
        return inputLen;
    }

    public final byte[] encrypt(byte[] key, CryptoInfoLinkedList encInfoLinkedList)
        throws ESecurityGeneralException
    {
        return multiByteArrayEncryptHelper(key, encInfoLinkedList, true);
    }

    /**
     * Runs every buffer of the list through the shared encrypter in order, consuming the list. It
     * then finishes with the pad of the last entry only, since each iteration overwrites pad, and
     * treats a pad of -1 as no pad. Synchronized because m_mbae and its stack belong to the
     * instance.
     */
    private synchronized byte[] multiByteArrayEncryptHelper(byte[] key, CryptoInfoLinkedList encInfoLinkedList, boolean encrypt)
    {
        if (m_mbae == null)
            m_mbae = new MessageProtection.MultipleByteArrayEncrypter();

        m_mbae.init(key, encrypt);

        int pad = 0;
        CryptoInfo info;
        while ((info = encInfoLinkedList.removeFirst()) != null)
        {
            m_mbae.update(info);
            pad = info.getPad();
        }

        // Translate the pad size and finalize
        if (pad == -1)
            pad = 0;
        // Returns the ciphertext of the pad bytes, which belong to no listed buffer, or null when
        // no pad was used; decrypt discards it.
        byte[] padBuffer = m_mbae.finish(pad);

        return padBuffer;
    }

    /**
    * Encrypts with the session key set by init.
    */
    public synchronized int encryptWithSessionKey(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    {
        // Encrypt the message...
        m_encrypt.doFinal(input, inputOffset, inputLen, output, outputOffset);
        // Needs init(1, key) to have run, since m_encrypt is null until then; returns inputLen as
        // given.
        return inputLen;
    }

    /**
     * Decrypts with a fresh DES instance keyed by the given key.
     */
    public int decrypt(byte[] key, byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ESecurityGeneralException
    {
        // Create a cipher with the password
        DES des = new DES();
        des.init(2, key);
        des.doFinal(input, inputOffset, inputLen, output, outputOffset);

        return inputLen;
    }

    /**
     * Decrypt the buffers of the list in place.
     */
    public final void decrypt(byte[] key, CryptoInfoLinkedList encInfoLinkedList)
        throws ESecurityGeneralException
    {
        multiByteArrayEncryptHelper(key, encInfoLinkedList, false);
    }

    /**
     * Needs init(2, key) to have run first, since m_decrypt is null until then.
     */
    public final synchronized int decryptWithSessionKey(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ESecurityGeneralException
    {
        // Decrypt the message...
        m_decrypt.doFinal(input, inputOffset, inputLen, output, outputOffset);
        return inputLen;
    }

    public final int getOutputSize(int inputSize)
    {
        // Input size plus whatever DES.computePad adds for that size; MultipleByteArrayEncrypter
        // uses getOutputSize(1) as its block size.
        int padding = DES.computePad(inputSize);
        return (inputSize + padding);
    }

    /**
     * Generate a digest.
     */
    public synchronized int digest(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset, int outputLen)
        throws ESecurityGeneralException
    {
        m_digest.add(input, inputOffset, inputLen);
        m_digest.digest(output, outputOffset, outputLen);

        // Always reports HASH_LENGTH, whatever outputLen was passed.
        return HASH_LENGTH;
    }

    /**
     * Generate MAC data from the key, the pads and the message.
     */
    public final synchronized int mac(byte[] keyBuffer, int keyOffset, int keyLength,
        byte[] messageBuffer, int messageOffset, int messageLength,
        byte[] macBuffer, int macOffset, int macLength)
        throws ESecurityGeneralException
    {
        // Setup the MAC generation
        m_digest.add(keyBuffer, keyOffset, keyLength);
        // First pass: hash of key, pad 1 and message, kept in m_tempMacBuffer.
        m_digest.add(s_pad_1, 0, s_pad_1.length);
        m_digest.add(messageBuffer, messageOffset, messageLength);
        m_digest.digest(m_tempMacBuffer, 0, HASH_LENGTH);

        // Second pass: hash of key, pad 2 and the first hash, written to the caller's buffer.
        m_digest.add(keyBuffer, keyOffset, keyLength);
        m_digest.add(s_pad_2, 0, s_pad_2.length);
        m_digest.add(m_tempMacBuffer, 0, HASH_LENGTH);
        m_digest.digest(macBuffer, macOffset, macLength);

        return HASH_LENGTH;
    }

    /**
     * Same two passes as the single-buffer mac, except that the first pass hashes every listed
     * buffer range in list order and empties the list.
     */
    public final synchronized int mac(byte[] keyBuffer, int keyOffset, int keyLength,
        CryptoInfoLinkedList macLinkedList,
        byte[] macBuffer, int macOffset, int macLength)
        throws ESecurityGeneralException
    {
        // Setup the MAC generation
        m_digest.add(keyBuffer, keyOffset, keyLength);
        m_digest.add(s_pad_1, 0, s_pad_1.length);

        CryptoInfo info;
        while ((info = macLinkedList.removeFirst()) != null)
        {
            m_digest.add(info.getBuffer(), info.getOffset(), info.getMessageLength());
        }

        m_digest.digest(m_tempMacBuffer, 0, HASH_LENGTH);

        m_digest.add(keyBuffer, keyOffset, keyLength);
        m_digest.add(s_pad_2, 0, s_pad_2.length);
        m_digest.add(m_tempMacBuffer, 0, HASH_LENGTH);
        m_digest.digest(macBuffer, macOffset, macLength);

        return HASH_LENGTH;
    }

    /**
     * Verify a MAC.
     */
    public final synchronized boolean verifyMac(byte[] keyBuffer, int keyOffset, int keyLength,
        byte[] messageBuffer, int messageOffset, int messageLength,
        byte[] macBuffer, int macOffset, int macLength)
        throws ESecurityGeneralException
    {
        boolean retval = true;

        // Recomputes the MAC into m_tempMacBuffer and compares it with HASH_LENGTH bytes of
        // macBuffer from macOffset, returning false at the first difference. macBuffer needs those
        // bytes whatever macLength says.
        mac(keyBuffer, keyOffset, keyLength, messageBuffer, messageOffset, messageLength, m_tempMacBuffer, 0, HASH_LENGTH);

        for (int i = 0; i < HASH_LENGTH; i++)
        {
            if (macBuffer[macOffset + i] != m_tempMacBuffer[i])
            {
                retval = false;
                break;
            }
        }

        return retval;
    }

    public final synchronized boolean verifyMac(byte[] keyBuffer, int keyOffset, int keyLength,
        CryptoInfoLinkedList macLinkedList,
        byte[] macBuffer, int macOffset, int macLength)
        throws ESecurityGeneralException
    {
        // Works like the other verifyMac, but the list is emptied by the mac call.
        mac(keyBuffer, keyOffset, keyLength, macLinkedList, m_tempMacBuffer, 0, HASH_LENGTH);
        boolean retval = true;
        for (int i = 0; i < HASH_LENGTH; i++)
        {
            if (macBuffer[macOffset + i] != m_tempMacBuffer[i])
            {
                retval = false;
                break;
            }
        }
        return retval;
    }

    public final int getHashSize()
    {
        return HASH_LENGTH;
    }
}
