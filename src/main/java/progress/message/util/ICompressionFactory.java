package progress.message.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the streams that compress a connection's traffic. Both ends must use factories with the
 * same compression id.
 */
public interface ICompressionFactory
{
    /**
     * Identifies the algorithm; the two ends of a connection must report the same id.
     */
    byte getCompressionID();

    OutputStream getDeflaterOutputStream(OutputStream strm, IMetricsListener listener) throws IOException;

    InputStream getInflaterInputStream(InputStream strm, IMetricsListener listener) throws IOException;
}
