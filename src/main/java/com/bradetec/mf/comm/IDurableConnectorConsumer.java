package com.bradetec.mf.comm;

import progress.message.jclient.TopicConnectionFactory;

/**
 * The owner of a durable management connection: it gives the connection factory and the trace
 * settings, logs for it, and is told about failures and reconnects.
 */
public interface IDurableConnectorConsumer
{
    /**
     * The durable connector connects through this factory, so it must be fully configured before
     * the connector is created.
     */
    public TopicConnectionFactory getConnectionFactory();

    /** The listener told about the connection state, or null. */
    public IConnectionListener getConnectionListener();

    /**
     * Bit 0x20 turns on failure traces; bit 1 adds target and request details to timeout traces.
     */
    public int getTraceMask();

    public void logMessage(String message, int severityLevel);

    public void logMessage(String message, Throwable exception, int severityLevel);

    /** The connection failed for good. */
    public void onFailure(Exception e);

    public void onReconnect(String localRoutingNode);

    public void onDisconnect();
}
