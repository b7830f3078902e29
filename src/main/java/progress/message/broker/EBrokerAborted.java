package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The broker has been aborted (BrokerComponent.abort): the operation in progress stops.
 */
public class EBrokerAborted extends EGeneralException
{
    /**
     * This error id is passed to EGeneralException by both constructors.
     */
    private static final int ERROR_ID = 1408;

    public EBrokerAborted()
    {
        super(ERROR_ID);
    }

    public EBrokerAborted(String detail)
    {
        super(ERROR_ID, detail);
    }
}
