package progress.message.broker;

/**
 * The block layout of the broker's block files: every block is the same size, the recovery log's
 * block size (Config.LOG_BLOCK_SIZE, read when this class is first used), and the last int of a
 * block is its checksum (see BlockBuffer).
 */
public final class RandomAccessBlockFile
{
    /**
     * There are no instances; the block size is only read through the static method.
     */
    private RandomAccessBlockFile()
    {
    }

    /** The size of a block, in bytes. */
    public static int getBlockSize()
    {
        return Config.LOG_BLOCK_SIZE;
    }
}
