package com.bradetec.mf.common.dirconfig;

/**
 * The directory service is closed.
 */
public class DirectoryServiceClosedException extends DirectoryServiceException
{
    /**
     * Fixed so serialized instances stay compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public DirectoryServiceClosedException(String message)
    {
        super(message);
    }
}
