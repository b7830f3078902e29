package com.bradetec.security.pass.broker;

/** The authentication SPI refused the user's credentials. */
public class UnauthenticatedException extends Exception
{
    /**
     * A refused credential, as distinct from ConnectionException for an unreachable source.
     */
    public UnauthenticatedException(String message)
    {
        super(message);
    }
}
