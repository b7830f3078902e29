package com.bradetec.mf.common.dirconfig;

/**
 * A directory service handler failed.
 */
public class DirectoryServiceHandlerException extends DirectoryServiceException
{
    /**
     * Fixed so serialized instances stay compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public DirectoryServiceHandlerException(String message)
    {
        super(message);
    }
}
