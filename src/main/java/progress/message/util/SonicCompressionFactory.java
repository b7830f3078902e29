/*
 * Compression factory reporting ID 1. Its output streams are CompressedBlockOutputStreams with a
 * block size of 8192, and its input streams are CompressedBlockInputStreams. Both kinds of stream
 * are given the caller's metrics listener.
 */
package progress.message.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.zclient.DebugObject;

public class SonicCompressionFactory extends DebugObject implements
        ICompressionFactory {

    /**
     * A static constant, so every instance reports the same ID.
     */
    private static final byte s_id = 1;

    private static final int DEFAULT_BLOCK_SIZE = 8192;

    public SonicCompressionFactory() {
        super("SonicCompressionFactory");
    }

    public byte getCompressionID() {
        return s_id;
    }

    public OutputStream getDeflaterOutputStream(OutputStream strm, IMetricsListener listener) throws IOException
    {
        return new CompressedBlockOutputStream(strm, DEFAULT_BLOCK_SIZE, listener);
    }

    public InputStream getInflaterInputStream(InputStream strm, IMetricsListener listener) throws IOException {
        return new CompressedBlockInputStream(strm, listener);
    }

}
