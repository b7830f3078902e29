package progress.message.util;

/**
 * A message property cannot be read as the type asked for.
 */
public class EPropertyCheckFailed extends Exception
{
    /**
     * This is a checked exception, so every caller of a PropertyChecker check must handle or
     * declare it.
     */
    public EPropertyCheckFailed(String detail)
    {
        super(detail);
    }
}
