package progress.message.broker.parser;

/**
 * The message selector holds a character sequence that is no token of the selector syntax.
 */
public class TokenMgrError extends Error
{
    public TokenMgrError()
    {
        super();
    }

    /**
     * An Error, so it is unchecked and passes through catch (Exception) blocks.
     */
    public TokenMgrError(String message)
    {
        super(message);
    }
}
