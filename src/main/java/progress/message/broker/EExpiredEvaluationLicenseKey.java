package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The evaluation licence has expired, or the licence key is past its expiration date.
 */
public class EExpiredEvaluationLicenseKey extends EGeneralException
{
    /**
     * This error id is passed to EGeneralException by both constructors.
     */
    private static final int ERROR_ID = 1406;

    public EExpiredEvaluationLicenseKey()
    {
        super(ERROR_ID);
    }

    public EExpiredEvaluationLicenseKey(String detail)
    {
        super(ERROR_ID, detail);
    }
}
