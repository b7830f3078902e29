package progress.message.util;

/**
 * Something that can write its internal state into a diagnostic dump.
 */
public interface IDumpable
{
    /**
     * Writes into the caller's buffer and returns nothing.
     */
    void dump(StringBuffer buf);
}
