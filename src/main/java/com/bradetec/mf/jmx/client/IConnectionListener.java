package com.bradetec.mf.jmx.client;

/**
 * Told about the state of a JMX client connection.
 */
public interface IConnectionListener
{
    /** The connection was re-established; localRoutingNode is the routing node now used. */
    public void onReconnect(String localRoutingNode);

    /** The connection was lost and is being re-established. */
    public void onDisconnect();

    /** The connection failed for good. */
    public void onFailure(Exception e);

    /** Renewing a notification listener's subscription failed. */
    public void onNotificationListenerRenewalFailure(Exception e);
}
