package progress.message.strm;

import java.io.IOException;
import java.io.InputStream;

import progress.message.net.ISocket;

/**
 * Makes the input stream a broker's listener reads a connection with. A client may ask, in its
 * version mgram, for a segmented stream (a stream version and flags, e.g. with checksums); no
 * segmented stream format is supported here, so the broker answers that it uses none and both
 * ends go on with the socket's plain stream.
 */
public final class StreamFactory
{
    private StreamFactory()
    {
    }

    /**
     * The stream the listener starts with: the socket's own, with the given buffer sizes.
     * Checksums would need a segmented stream, which is set up only once the client asked for one.
     */
    public static InputStream getListenerInputStream(ISocket socket, int maxSize, int minSize, int initialSize,
                                                     boolean checksum)
        throws IOException
    {
        return socket.getInputStream(maxSize, minSize, initialSize);
    }

    /** True when the stream version and flags a client asked for are supported: none is. */
    public static boolean supportsStream(byte streamVersion, byte streamFlags)
    {
        // Every request is refused, so a client asking for a segmented stream is told the broker
        // uses none.
        return false;
    }

    /**
     * Switches the listener's stream to the segmented form of the given version and flags.
     * Version 0 (the only one used, as no other is supported) is the plain stream, which is
     * already in place.
     */
    public static void setupSegmentedStream(InputStream stream, byte streamVersion, byte streamFlags, ISocket socket,
                                            int maxSize, int minSize, int initialSize)
        throws IOException
    {
        // Version 0 passes with the stream left as it is. Any other version throws, because
        // supportsStream accepts none.
        if (streamVersion != 0 && !supportsStream(streamVersion, streamFlags))
            throw new IOException("unsupported stream version " + streamVersion + ", flags " + streamFlags);
    }
}
