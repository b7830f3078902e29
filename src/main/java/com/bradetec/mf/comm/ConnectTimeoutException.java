package com.bradetec.mf.comm;

/**
 * The management connection could not be made in time.
 */
public class ConnectTimeoutException extends Exception
{
    private static final long serialVersionUID = -6744215806432622014L;

    /**
     * Thrown by connect when a positive timeout passes and the connector is still not connected.
     */
    public ConnectTimeoutException(String message)
    {
        super(message);
    }
}
