package progress.message.broker.parser;

/**
 * The message selector text is not valid: the parser stopped at the given point.
 */
public class ParseException extends Exception
{
    public ParseException()
    {
        // No detail: neither the point nor the reason is given.
        super();
    }

    public ParseException(String message)
    {
        super(message);
    }
}
