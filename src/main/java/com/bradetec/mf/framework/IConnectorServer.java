package com.bradetec.mf.framework;

/**
 * The container's connection to the management broker: its timeouts and state.
 */
public interface IConnectorServer
{
    public long getConnectTimeout();

    public long getSocketConnectTimeout();

    public long getRequestTimeout();

    /**
     * All three timeouts are in milliseconds.
     */
    public void setConnectTimeout(long timeoutMilliSeconds);

    public void setSocketConnectTimeout(long timeoutMilliSeconds);

    public void setRequestTimeout(long timeoutMilliSeconds);

    public boolean isConnected();
}
