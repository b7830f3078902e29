package com.bradetec.security.pass.mf;

/** Event of an external authentication source: the connection to it was lost. */
public interface IEventDisconnected extends IEvent
{
    /**
     * Text and code of the failure that ended the connection.
     */
    public String getErrorMessage();

    public int getErrorCode();
}
