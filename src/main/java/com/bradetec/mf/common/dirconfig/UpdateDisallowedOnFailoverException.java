package com.bradetec.mf.common.dirconfig;

/**
 * Updates are refused while the backup directory service runs as a read-only failover.
 */
public class UpdateDisallowedOnFailoverException extends DirectoryServiceException
{
    private static final long serialVersionUID = 1L;

    /**
     * Takes no argument: the message is fixed, so every instance reads the same.
     */
    public UpdateDisallowedOnFailoverException()
    {
        super("The directory service is in failover read-only state; updates are not allowed.");
    }
}
