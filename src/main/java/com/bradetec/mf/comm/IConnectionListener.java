package com.bradetec.mf.comm;

/**
 * Told about the state of a management connection.
 */
public interface IConnectionListener
{
    /** The connection was re-established; localRoutingNode is the routing node now used. */
    public void onReconnect(String localRoutingNode);

    /** The connection was lost and is being re-established. */
    public void onDisconnect();

    /** The connection failed for good. */
    public void onFailure(Exception e);
}
