package com.bradetec.mf.common.dirconfig;

/**
 * The caller's role does not allow the operation.
 */
public class InvalidRoleException extends DirectoryServiceException
{
    /**
     * Fixed so serialized instances stay compatible while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public InvalidRoleException(String message)
    {
        super(message);
    }
}
