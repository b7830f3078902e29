package progress.message.util;

/**
 * Told how many bytes a connection received and delivered, for its statistics.
 */
public interface IMetricsListener
{
    /**
     * value is a number of bytes, for the connection's received statistics.
     */
    void updateBytesRcvdStats(long value);

    void updateBytesDelvdStats(long value);
}
