package progress.message.client;

/**
 * Checked error; both constructors give id 117, which getErrorId then reports.
 */
public class EEnvelopeIsNotRequest extends EGeneralException
{
    private static final int ERROR_ID = 117;

    /**
     * Constructs a EEnvelopeIsNotRequest with no detail message.
     */
    public EEnvelopeIsNotRequest()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EEnvelopeIsNotRequest with the specified detail message.
     */
    public EEnvelopeIsNotRequest(String detail)
    {
        super(ERROR_ID, detail);
    }
}
