package progress.message.util.server;

import java.io.EOFException;

public interface IByteBuffer {
    public int count();

    public int countRead();

    public int countUnread();

    public int cap();

    public int capInc();

    /**
     * Returns the backing array; its length can exceed count(), so only the first count() bytes
     * are content.
     */
    public byte[] data();

    /**
     * Returns packet contents, given packet containing header.
     */
    public byte[] dataTrim();

    /**
     * Sets the capacity to the specified position within the content.
     * 
     * <p>
     * (gotoByte(b) -> capacity is b, bytecount is b)
     * 
     * @param pos
     *            is the position within the buffered contents.
     */
    public void gotoByte(int pos) throws EOFException;

    /**
     * Moves capacity "i" bytes forward.
     * <p>
     * (skipBytes(i) -> capacity is capacity + i)
     * 
     * @param i
     *            number of bytes to skip.
     */
    public void skipBytes(int i) throws EOFException;

    /**
     * Returns ByteBuffer rather than IByteBuffer, so callers of split and merge work with that
     * concrete class.
     */
    public ByteBuffer[] split(int index);

    public void merge(ByteBuffer b);
}
