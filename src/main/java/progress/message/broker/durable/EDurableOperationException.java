package progress.message.broker.durable;

/**
 * A durable subscription operation failed; the error code is the one the operation's reply
 * carries.
 */
public class EDurableOperationException extends Exception
{
    private final int m_errorCode;

    public EDurableOperationException(int errorCode)
    {
        super("durable operation failed, error code " + errorCode);
        m_errorCode = errorCode;
    }

    /**
     * The given message replaces the default text. The error code is kept either way.
     */
    public EDurableOperationException(int errorCode, String message)
    {
        super(message);
        m_errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }
}
