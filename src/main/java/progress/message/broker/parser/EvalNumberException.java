package progress.message.broker.parser;

/**
 * A message selector could not be evaluated on a message because of a number (an arithmetic error
 * or a value out of range).
 */
public class EvalNumberException extends EvalException
{
    public EvalNumberException(String message)
    {
        // Callers that catch EvalException catch this as well.
        super(message);
    }
}
