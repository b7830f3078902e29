package progress.message.broker.parser;

/**
 * A message selector could not be evaluated on a message.
 */
public class EvalException extends Exception
{
    public EvalException(String message)
    {
        // The text becomes the detail message that callers report.
        super(message);
    }
}
