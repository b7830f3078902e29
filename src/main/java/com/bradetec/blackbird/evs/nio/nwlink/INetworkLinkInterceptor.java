package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.evs.EEvsIOException;

import java.net.InetAddress;

/**
 * The application's hooks into the network layer: name resolution and new links.
 */
public interface INetworkLinkInterceptor
{
    public void onLinkEstablished(IEvsNetworkLink link, String contextInfo);

    /**
     * Failures must come as EEvsIOException; the default wraps UnknownHostException.
     */
    public InetAddress getInetAddressByName(String host) throws EEvsIOException;

    public String getLocalHostName();
}
