package com.bradetec.mf.common.dirconfig;

/**
 * A change was refused by a directory service validator.
 */
public class DirectoryServiceValidationException extends DirectoryServiceException
{
    private static final long serialVersionUID = 1L;

    public DirectoryServiceValidationException(String message)
    {
        super(message);
    }

    /**
     * The validator of the given id failed with cause.
     */
    public DirectoryServiceValidationException(String id, Throwable cause)
    {
        // The message holds only the cause's string form, e.g. "v1 failed:
        // java.lang.IllegalStateException".
        super(id + " failed: " + cause);
        // Chains the cause so its stack trace is kept with this exception.
        initCause(cause);
    }
}
