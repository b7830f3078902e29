package com.bradetec.mf.common.dirconfig;

/**
 * The path does not exist or cannot be used with the permissions API.
 */
public class InvalidPathException extends DirectoryServiceException
{
    /**
     * Fixed so serialized instances stay compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public InvalidPathException(String message)
    {
        super(message);
    }
}
