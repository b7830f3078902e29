package progress.message.broker;

import progress.message.client.EConnectFailure;

public class EConnectionNotResumable extends EConnectFailure
{
     private static final int ERROR_ID = 3001;

    /**
     * Constructs a EConnectionNotResumable with no detail message.
     */
    public EConnectionNotResumable()
    {
		super(ERROR_ID);
    }

    /**
     * Constructs a EConnectionNotResumable with the specified detail message.
     * @param detail the detail message
     */
    public EConnectionNotResumable(String detail)
    {
		super(ERROR_ID, detail);
    }
}
