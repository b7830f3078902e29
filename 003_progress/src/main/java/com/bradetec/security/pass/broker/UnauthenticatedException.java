package com.bradetec.security.pass.broker;

/** The external authentication source does not authenticate the user. */
public class UnauthenticatedException extends Exception
{
    public UnauthenticatedException(String message)
    {
        super(message);
    }
}
