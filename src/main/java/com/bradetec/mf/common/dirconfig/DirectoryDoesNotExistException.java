package com.bradetec.mf.common.dirconfig;

/**
 * The named directory does not exist.
 */
public class DirectoryDoesNotExistException extends DirectoryServiceException
{
    /**
     * Fixed so serialized instances stay compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public DirectoryDoesNotExistException(String message)
    {
        super(message);
    }
}
