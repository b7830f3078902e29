package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.util.Properties;

/**
 * The settings of a network link: addresses and ports, socket options, and for HTTP links the
 * timeouts, headers, proxy and credentials.
 */
public interface INetworkLinkConfig
{
    public String getStringProperty(String propName, String defaultValue);

    public String getLinkType();

    /**
     * Listening links built on other links may override this to true, as the HTTP tunnel server
     * does for its TCP listener.
     */
    public boolean getBlockingIO();

    public String getLocalInterfaceAddress();

    public int getLocalPort();

    public String getRemoteInterfaceAddress();

    public int getRemotePort();

    public int getTCPServerBackLog();

    public boolean getTCPKeelAlive();

    public boolean getTCPNoDelay();

    public int getSocketSoTimeout();

    public int getSocketMaxSendBufferSize();

    public int getSocketMaxRcvBufferSize();

    public int getSocketInitialSendBufferSize();

    public int getSocketInitialRcvBufferSize();

    public int getSocketMinSendBufferSize();

    public int getSocketMinRcvBufferSize();

    public boolean getTCPLinger();

    public int getTCPLingerTime();

    public IHTTPCredentialsProvider getHTTPCredentialsProvider();

    public boolean getHTTPMapHostToIp();

    /**
     * The HTTP tunnel server uses 1 << 20 = 1048576 bytes when this is 0 or less, and rejects
     * larger request bodies.
     */
    public int getHTTPMaxMessagetSize();

    public int getHTTPRetryAttempts();

    public boolean getHTTPAllowUserInteraction();

    public long getHTTPServerReadResponseTimeout();

    /**
     * The HTTP tunnel server uses 30000 ms when this is 0 or less, and pings at half of it.
     */
    public long getHTTPServerLinkIdleTimeout();

    public long getHTTPServerConnectionIdleTimeout();

    public boolean getHTTPPipeliningEnabled();

    public int getHTTPConnectTimeout();

    public int getHTTPCloseTimeout();

    public Properties getHTTPCustomHeaders();

    /**
     * When true, client tcp and ssl links without a connected channel go through the proxy.
     */
    public boolean getHTTPProxyEnabled();

    public boolean getHTTPProxyTunnel();

    public String getHTTPProxyProtocol();

    public String getHTTPProxyHost();

    public int getHTTPProxyPort();

    public IHTTPCredentialsProvider getHTTPProxyCredentialsProvider();
}
