package com.bradetec.mf.jmx.client;

/**
 * Told when a JMX client connection fails.
 */
public interface IExceptionListener
{
    /**
     * Receives the exception of the failed connection.
     */
    public void onException(Exception e);
}
