package progress.message.client;

/**
 * Security error with no id of its own, so getErrorId always returns 0.
 */
public class ENonrepudiationFailed extends ESecurityGeneralException
{
    /**
     * Constructs a ENonrepudiationFailed with no detail message.
     */
    public ENonrepudiationFailed()
    {
        super();
    }

    /**
     * Constructs a ENonrepudiationFailed with the specified detail message.
     */
    public ENonrepudiationFailed(String detail)
    {
        super(detail);
    }
}
