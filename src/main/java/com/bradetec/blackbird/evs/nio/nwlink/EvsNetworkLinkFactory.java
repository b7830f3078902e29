package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.http.EvsHTTPNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.http.proxy.EvsHTTPProxyNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.ssl.EvsSSLNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.tcp.EvsTCPNetworkLink;

import java.nio.channels.SelectableChannel;

/**
 * Makes links by type: "tcp" and "ssl" (through the configured HTTP proxy when one is enabled),
 * and "http" or "https" (the HTTP tunnel links). Mode 0 is the server (listening) side, any other the
 * client side; a channel, when given, is one already connected.
 */
public final class EvsNetworkLinkFactory
{
    private EvsNetworkLinkFactory() {}

    public static IEvsNetworkLink create(String linkType, int mode, SelectableChannel channel,
                                         INetworkLinkConfig config)
        throws EEvsIOException
    {
        // Null becomes empty and ends in the unsupported-type error; case and surrounding spaces
        // are ignored, so " TCP " makes a tcp link.
        String type = linkType == null ? "" : linkType.trim().toLowerCase();
        if (type.equals("tcp") || type.equals("ssl"))
        {
            // Only client links that still have to connect go through the proxy; server links and
            // already connected channels use TCP or SSL directly.
            if (mode != 0 && channel == null && config.getHTTPProxyEnabled())
                return EvsHTTPProxyNetworkLink.create(mode, config);
            return type.equals("tcp") ? (IEvsNetworkLink) new EvsTCPNetworkLink(mode, channel, config)
                                      : new EvsSSLNetworkLink(mode, channel, config);
        }
        if (type.equals("http") || type.equals("https"))
            return EvsHTTPNetworkLink.create(mode, channel, config);
        // The message shows the type as passed, untrimmed and possibly null.
        throw new EEvsIOException("Unsupported network link type: " + linkType);
    }
}
