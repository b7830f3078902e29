package com.bradetec.security.pass.mf;

/** The connection parameters of an external authentication source are wrong. */
public class InvalidConfigurationException extends Exception
{
    /**
     * Thrown by IManagement.connect when its connection parameters are wrong.
     */
    public InvalidConfigurationException(String message)
    {
        super(message);
    }
}
