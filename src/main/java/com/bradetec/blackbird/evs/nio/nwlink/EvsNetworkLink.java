package com.bradetec.blackbird.evs.nio.nwlink;

import com.bradetec.blackbird.evs.EEvsIOException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The base of the network links: keeps the link's configuration. LINK_INTERCEPTOR resolves host
 * names and hears of new links; an application may put its own in place.
 */
public abstract class EvsNetworkLink implements IEvsNetworkLink
{
    /** Resolves with InetAddress and ignores new links, until the application sets its own. */
    public static INetworkLinkInterceptor LINK_INTERCEPTOR = new INetworkLinkInterceptor()
    {
        // The default does nothing with new links.
        public void onLinkEstablished(IEvsNetworkLink link, String contextInfo) {}

        public InetAddress getInetAddressByName(String host) throws EEvsIOException
        {
            try
            {
                return InetAddress.getByName(host);
            }
            catch (UnknownHostException e)
            {
                // Keeps the UnknownHostException as the cause, so callers can still reach it
                // through getExtendedException.
                throw new EEvsIOException(e.getMessage(), e);
            }
        }

        public String getLocalHostName()
        {
            try
            {
                return InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException e)
            {
                // Falls back to the literal name instead of failing, so this always returns a host
                // name.
                return "localhost";
            }
        }
    };

    /**
     * Kept as given, not copied; the SSL link hands this same config to the links it accepts.
     */
    protected final INetworkLinkConfig m_config;

    protected EvsNetworkLink(INetworkLinkConfig config)
    {
        m_config = config;
    }

    public INetworkLinkConfig getNetworkLinkConfig()
    {
        return m_config;
    }
}
