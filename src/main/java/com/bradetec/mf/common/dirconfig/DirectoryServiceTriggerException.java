package com.bradetec.mf.common.dirconfig;

/**
 * A directory service trigger failed.
 */
public class DirectoryServiceTriggerException extends DirectoryServiceException
{
    private static final long serialVersionUID = 1L;

    public DirectoryServiceTriggerException(String message)
    {
        super(message);
    }

    /**
     * The trigger of the given id failed with cause.
     */
    public DirectoryServiceTriggerException(String id, Throwable cause)
    {
        super(id + " failed: " + cause);
        // Chains the cause so its stack trace is kept; the message only holds the cause's string
        // form.
        initCause(cause);
    }
}
