package progress.message.util;

/**
 * Marks a buffer that is written and read as a stream of primitive values.
 */
public interface IStream
{
}
