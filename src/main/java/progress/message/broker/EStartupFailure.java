package progress.message.broker;

import progress.message.client.EGeneralException;

public class EStartupFailure extends EGeneralException {
    /**
     * Every instance carries error id 146, whichever constructor builds it.
     */
    private static final int ERROR_ID = 146;

    /**
     * Constructs an EStartupFailure with no detail message.
     */
    private EStartupFailure() {
        super(ERROR_ID);
    }

    /**
     * Constructs an EStartupFailure with the specified detail message.
     * @param message the detail message
     */
    public EStartupFailure(String message) {
        super(ERROR_ID, message);
    }
}
