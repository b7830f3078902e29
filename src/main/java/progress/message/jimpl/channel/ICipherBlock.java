package progress.message.jimpl.channel;

import java.io.IOException;

/**
 * A block cache over an encrypted file: a control block at the start, then data blocks that are
 * each encrypted on their own, so that any block can be read or rewritten in place.
 */
public interface ICipherBlock
{
    /** Reads and decrypts the control block of a clear length of len bytes. */
    public byte[] readCtrlBlock(int len) throws IOException;

    /** Encrypts and writes the control block; its encrypted length, or -1 on failure. */
    public int writeCtrlBlock(byte[] ctrl);

    /** False while the current block is one that failed to decrypt. */
    public boolean isOkToRead();

    /**
     * Clear length of a data block; positions are split into blocks of this size.
     */
    public int getBlockSize();

    /**
     * Stored length of a full data block, the stride between blocks after the control block.
     */
    public int getCipherBlockSize();

    /**
     * Clear length that opaque decrypts to; throws when it does not decrypt.
     */
    public int getOutputSize(byte[] opaque) throws Exception;

    /**
     * Stored length of len clear bytes once encrypted.
     */
    public int getOutputSize(int len) throws Exception;

    /** Reads clear text from the current block at the current offset. */
    public int read(byte[] b, int off, int len) throws IOException;

    /** Writes clear text into the current block at the current offset; writeBlock stores it. */
    public int write(byte[] b, int off, int len);

    /**
     * Makes the block holding pos current (storing a dirty block first): 1 when bytes are
     * there, 0 at the end of the data, -1 when storing failed, -2 when decrypting failed.
     */
    public int readBlock(long pos) throws IOException;

    /** Encrypts the current block, when changed, and writes it to the file. */
    public void writeBlock() throws Exception;
}
