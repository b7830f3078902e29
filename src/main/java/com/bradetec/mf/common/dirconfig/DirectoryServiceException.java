package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.MFException;

/**
 * Failure of a directory service operation.
 */
public class DirectoryServiceException extends MFException
{
    private static final long serialVersionUID = 1L;

    /**
     * This form carries no message; the subclasses here always pass one.
     */
    public DirectoryServiceException()
    {
        super();
    }

    public DirectoryServiceException(String message)
    {
        super(message);
    }
}
