package com.bradetec.mf.common.security;

import com.bradetec.mf.common.MFSecurityException;

/**
 * The caller lacks the management permission for the request.
 */
public class ManagementPermissionDeniedException extends MFSecurityException
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; the configure subclass adds the path and permission to it.
     */
    public ManagementPermissionDeniedException(String message)
    {
        super(message);
    }
}
