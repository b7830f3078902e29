package com.bradetec.security.pass.broker;

/** The external authentication source that the broker's authentication SPI uses cannot be reached. */
public class ConnectionException extends Exception
{
    /**
     * Thrown by init, authenticate and updateUserInfo when the source cannot be reached.
     */
    public ConnectionException(String message)
    {
        super(message);
    }
}
