package com.galletro.blackbird.io;

/**
 * Defines some types of connection-specific events.
 *
 */
public final class IOConnectionEvents
{
    // 100 -> 199: Multi-connection events:
    public final static int MULTI_CONNECTION_EVENTS_START = 100;

    // 200 -> 299: Network connection events:
    public final static int NETWORK_CONNECTION_EVENTS_START = 200;

    // 300 -> 399: MULTI_NETWORK connection events:
    public final static int MULTI_NETWORK_CONNECTION_EVENTS_START = 300;
}
