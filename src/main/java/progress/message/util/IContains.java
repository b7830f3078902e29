package progress.message.util;

/**
 * Something that can tell whether it holds (or is) a given object.
 */
public interface IContains
{
    /**
     * Whether a match means identity or equality is left to the implementation.
     */
    boolean contains(Object obj);
}
