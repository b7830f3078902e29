package com.bradetec.security.pass.mf;

/** The external authentication source cannot be reached. */
public class ConnectionException extends Exception
{
    /**
     * Thrown by connect, getUsers and getGroups of IManagement when the source cannot be reached.
     */
    public ConnectionException(String message)
    {
        super(message);
    }
}
