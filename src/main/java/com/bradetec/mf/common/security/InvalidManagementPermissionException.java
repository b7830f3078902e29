package com.bradetec.mf.common.security;

import com.bradetec.mf.common.MFException;

/**
 * A permission to be set is not valid (unknown principal, bad scope, no such path).
 */
public class InvalidManagementPermissionException extends MFException
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is kept.
     */
    public InvalidManagementPermissionException(String message)
    {
        super(message);
    }
}
