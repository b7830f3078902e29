package com.bradetec.wsp;

/**
 * A WS-SecurityPolicy assertion that cannot be read or applied.
 */
public class SecurityPolicyException extends PolicyException
{
    /**
     * Is a PolicyException, so callers catching PolicyException also catch security policy
     * failures.
     */
    public SecurityPolicyException()
    {
        super();
    }

    public SecurityPolicyException(String message)
    {
        super(message);
    }

    public SecurityPolicyException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SecurityPolicyException(Throwable cause)
    {
        super(cause);
    }
}
